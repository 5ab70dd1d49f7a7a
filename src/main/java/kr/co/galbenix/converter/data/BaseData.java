/*
 * Stores string key-value pairs in one HashMap tagged with an ObjectType. Typed getters parse the
 * strings on read, and the state can be merged from another instance or moved through a Parcel.
 * setString and addData never store null values.
 */
package kr.co.galbenix.converter.data;

import android.os.Parcel;

import java.util.HashMap;
import java.util.Set;

public class BaseData
{
	public HashMap<String, String> m_hm_data = new HashMap<String, String>();
	public ObjectType m_object_type;

	public enum ObjectType { BASE, }

	public BaseData()
	{
		m_object_type  = ObjectType.BASE;
	}

	public BaseData(ObjectType object_type)
	{
		m_object_type  = object_type;
	}

	/**
	 * Copies every non-null entry of param into this map, overwriting keys already present; a null
	 * param does nothing.
	 */
	public void addData(BaseData param)
	{
		if (param == null)
		{
			return;
		}

		Set<String> keys = param.getKeySet();
		for (String key : keys)
		{
			String value = param.getString(key);
			if (value != null)
			{
				m_hm_data.put(key, value);
			}
		}
	}

	public boolean containKey(String key)
	{
		if (m_hm_data.containsKey(key) == true)
		{
			return true;
		}

		return false;
	}

	public int getDataCount()
	{
		return m_hm_data.size();
	}

	public int getInt(String key, int default_data)
	{
		String data = m_hm_data.get(key);
		if (data != null)
		{
			// A stored value that is not a valid int makes parseInt throw NumberFormatException
			// instead of falling back to default_data.
			return Integer.parseInt(data);
		}

		return default_data;
	}

	public Set<String> getKeySet()
	{
		return m_hm_data.keySet();
	}

	public long getLong(String key, long default_data)
	{
		String data = m_hm_data.get(key);
		if (data != null)
		{
			return Long.parseLong(data);
		}

		return default_data;
	}

	public ObjectType getObjectType()
	{
		return m_object_type;
	}

	public String getString(String key)
	{
		String data = m_hm_data.get(key);
		if (data != null)
		{
			return data;
		}

		return "";
	}

	public void readFromParcel(Parcel parcel)
	{
		try
		{
			// An unknown or null name leaves m_object_type unchanged. This read must come before
			// readMap, matching the order writeToParcel uses.
			m_object_type = ObjectType.valueOf(parcel.readString());
		}
		catch (Exception e)
		{
		}
		// readMap adds entries to the existing map without clearing it first.
		parcel.readMap(m_hm_data, BaseData.class.getClassLoader());
	}

	public void removeAll()
	{
		m_hm_data.clear();
	}

	public void setString(String key, String data)
	{
		if (data != null)
		{
			m_hm_data.put(key, data);
		}
	}

	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(m_object_type.name());
		dest.writeMap(m_hm_data);
	}
}
