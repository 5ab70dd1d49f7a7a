/*
 * Describes one output file by its absolute path, file name, size in bytes and last-modified time
 * in epoch milliseconds, as GetOutputFiles fills it from a File. It travels between components as
 * a Parcelable.
 */
package kr.co.galbenix.converter.data;

import android.os.Parcel;
import android.os.Parcelable;

public class OutputData implements Parcelable
{
	/**
	 * The Parcelable contract requires CREATOR to rebuild single instances and arrays from a
	 * Parcel.
	 */
	public static final Creator<OutputData> CREATOR = new Creator<OutputData>()
	{
		@Override
		public OutputData createFromParcel(Parcel in)
		{
			return new OutputData(in);
		}

		@Override
		public OutputData[] newArray(int size)
		{
			return new OutputData[size];
		}
	};

	public String path = "";
	public String name = "";
	public long length = 0;
	public long lastmodified = 0;

	public long getlastmodified()
	{
		return lastmodified;
	}

	public long getlength()
	{
		return length;
	}

	public String getname()
	{
		return name;
	}

	public String getpath()
	{
		return path;
	}

	public void setlastmodified(long data)
	{
		this.lastmodified = data;
	}

	public void setlength(long data)
	{
		this.length = data;
	}

	public void setname(String data)
	{
		this.name = data;
	}

	public void setpath(String path)
	{
		this.path = path;
	}

	@Override
	public String toString()
	{
		return "[OUTPUTDATA] PATH = " + this.path + ", LENGTH = " + this.length;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must match the private Parcel constructor field for field; reordering
		// either side scrambles the values.
		dest.writeString(path);
		dest.writeString(name);
		dest.writeLong(length);
		dest.writeLong(lastmodified);
	}

	public OutputData()
	{
	}

	private OutputData(Parcel in)
	{
		path = in.readString();
		name = in.readString();
		length = in.readLong();
		lastmodified = in.readLong();
	}
}
