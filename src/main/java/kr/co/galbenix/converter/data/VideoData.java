/*
 * Carries the settings of one conversion job: output name and format, tag text (title, artist,
 * album, genre), cover artwork, volume, bitrate, frequency and channel, fades, speed, a start and
 * end time, and the source VideoFile. Instances can be copied field by field, or passed between
 * components as a Parcelable with the VideoFile parceled inside. Getters and setters are plain
 * field accessors with no checks.
 */
package kr.co.galbenix.converter.data;

import android.os.Parcel;
import android.os.Parcelable;

import kr.co.galbenix.converter.filter.entity.VideoFile;

public class VideoData implements Parcelable
{
	public static final Creator<VideoData> CREATOR = new Creator<VideoData>()
	{
		@Override
		public VideoData createFromParcel(Parcel in)
		{
			return new VideoData(in);
		}

		@Override
		public VideoData[] newArray(int size)
		{
			return new VideoData[size];
		}
	};

	public String output = "";
	public String format = "";

	public String title = "";
	public String artist = "";
	public String album = "";
	/**
	 * genre starts as UnKnown, while the other text fields start empty.
	 */
	public String genre = "UnKnown";

	public String artwork = "";

	/**
	 * The defaults are volume 100, bitrate 2, frequency 3 and channel 0. bitrate, frequency and
	 * channel are stored as plain ints, and this class attaches no unit or range to them.
	 */
	public int volume = 100;
	public int bitrate = 2;
	public int frequency = 3;
	public int channel = 0;

	public int fadein = 0;
	public int fadeout = 0;
	/**
	 * speed defaults to 1.0f, and fadein, fadeout, start_time and end_time default to 0; no setter
	 * validates its value.
	 */
	public float speed = 1.0f;

	public long start_time = 0;
	public long end_time = 0;

	/**
	 * This is null after the no-argument constructor; writeParcelable and readParcelable carry a
	 * null through as null.
	 */
	public VideoFile video_file;

	/**
	 * Every other field keeps its default.
	 */
	public VideoData(VideoFile video_file)
	{
		this.video_file = video_file;
	}

	/**
	 * Copies every field, but video_file keeps the same reference, so a change made to the
	 * VideoFile through one copy shows in the other.
	 */
	public VideoData(VideoData item)
	{
		output = item.output;
		format = item.format;

		title = item.title;
		artist = item.artist;
		album = item.album;
		genre = item.genre;

		artwork = item.artwork;

		volume = item.volume;
		bitrate = item.bitrate;
		frequency = item.frequency;
		channel = item.channel;

		fadein = item.fadein;
		fadeout = item.fadeout;
		speed = item.speed;

		start_time = item.start_time;
		end_time = item.end_time;

		video_file = item.video_file;
	}

	public String getalbum()
	{
		return album;
	}

	public String getartist()
	{
		return artist;
	}

	public String getartwork()
	{
		return artwork;
	}

	public int getbitrate()
	{
		return bitrate;
	}

	public int getchannel()
	{
		return channel;
	}

	public long getend_time()
	{
		return end_time;
	}

	public int getfadein()
	{
		return fadein;
	}

	public int getfadeout()
	{
		return fadeout;
	}

	public String getformat()
	{
		return format;
	}

	public int getfrequency()
	{
		return frequency;
	}

	public String getgenre()
	{
		return genre;
	}

	public String getoutput()
	{
		return output;

	}

	public float getspeed()
	{
		return speed;

	}

	public long getstart_time()
	{
		return start_time;

	}

	public String gettitle()
	{
		return title;

	}

	public VideoFile getvideofile()
	{
		return video_file;
	}

	public int getvolume()
	{
		return volume;
	}

	public void setalbum(String album)
	{
		this.album = album;
	}

	public void setartist(String artist)
	{
		this.artist = artist;
	}

	public void setartwork(String artwork)
	{
		this.artwork = artwork;
	}

	public void setbitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setchannel(int channel)
	{
		this.channel = channel;
	}

	public void setend_time(long end_time)
	{
		this.end_time = end_time;
	}

	public void setfadein(int fadein)
	{
		this.fadein = fadein;
	}

	public void setfadeout(int fadeout)
	{
		this.fadeout = fadeout;
	}

	public void setformat(String format)
	{
		this.format = format;
	}

	public void setfrequency(int frequency)
	{
		this.frequency = frequency;
	}

	public void setgenre(String genre)
	{
		this.genre = genre;
	}

	public void setoutput(String output)
	{
		this.output = output;
	}

	public void setspeed(float speed)
	{
		this.speed = speed;
	}

	public void setstart_time(long start_time)
	{
		this.start_time = start_time;
	}

	public void settitle(String title)
	{
		this.title = title;
	}

	public void setvideofile(VideoFile video_file)
	{
		this.video_file = video_file;
	}

	public void setvolume(int volume)
	{
		this.volume = volume;
	}

	@Override
	public String toString()
	{
		// The string shows only part of the state; output, bitrate, frequency, channel, the fades
		// and video_file are left out.
		return "[VideoData] format = " + this.format + ", start_time = " + this.start_time + ", end_time = " + this.end_time +", speed = " + this.speed + ", volume = " + this.volume
				+ ", title = " + this.title + ", album = " + this.album + ", artist = " + this.artist + ", genre = " + this.genre + ", artwork = " + this.artwork;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Fields are written in a fixed order: seven strings, six ints, one float, two longs, then
		// the VideoFile. The private Parcel constructor must read them in exactly this order.
		dest.writeString(output);
		dest.writeString(format);

		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(genre);

		dest.writeString(artwork);

		dest.writeInt(volume);
		dest.writeInt(bitrate);
		dest.writeInt(frequency);
		dest.writeInt(channel);

		dest.writeInt(fadein);
		dest.writeInt(fadeout);
		dest.writeFloat(speed);

		dest.writeLong(start_time);
		dest.writeLong(end_time);

		// A flags value of 0 requests no special write options; VideoFile must itself be
		// Parcelable for this call to compile.
		dest.writeParcelable(video_file, 0);
	}

	public VideoData()
	{
	}

	private VideoData(Parcel in)
	{
		output = in.readString();
		format = in.readString();

		title = in.readString();
		artist = in.readString();
		album = in.readString();
		genre = in.readString();

		artwork = in.readString();

		volume = in.readInt();
		bitrate = in.readInt();
		frequency = in.readInt();
		channel = in.readInt();

		fadein = in.readInt();
		fadeout = in.readInt();
		speed = in.readFloat();

		start_time = in.readLong();
		end_time = in.readLong();

		// Passing VideoFile's class loader lets the Parcel find and instantiate the nested
		// VideoFile class.
		video_file = in.readParcelable(VideoFile.class.getClassLoader());
	}
}
