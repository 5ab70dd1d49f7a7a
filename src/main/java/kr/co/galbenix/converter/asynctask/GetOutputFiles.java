/*
 * Scans the audio output folder off the UI thread and reports its files to a listener.
 * doInBackground builds one OutputData for each non-empty .m4a or .mp3 file and deletes matching
 * files of zero length. onPostExecute then hands the list to m_listener on the main thread. The
 * list it returns is empty, never null, when nothing qualifies.
 */
package kr.co.galbenix.converter.asynctask;

import android.os.AsyncTask;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;

import kr.co.galbenix.converter.config.Constants;
import kr.co.galbenix.converter.data.OutputData;
import kr.co.galbenix.converter.listener.IOutputFilesListener;
import kr.co.galbenix.converter.utils.FileUtils;

public class GetOutputFiles extends AsyncTask<Void, String, ArrayList<OutputData>>
{
	public IOutputFilesListener m_listener = null;

	public GetOutputFiles(IOutputFilesListener listener)
	{
		this.m_listener = listener;
	}

	@Override
	public void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	public ArrayList<OutputData> doInBackground(Void... params)
	{
		ArrayList<OutputData> output_list = new ArrayList<OutputData>();
		File oFile = new File(Constants.OUTPUT_AUDIO_DIR);
		String[] list_files = oFile.list();
		// File.list returns null when the folder is missing or can't be read; the empty list is
		// returned in that case.
		if (list_files == null)
		{
			Logger.i("[doInBackground] DIR LIST IS NULL");
		}
		else
		{
			for (String item : list_files)
			{
				String ext = FileUtils.getExt(item);
				// Names for which getExt returns the whole name are skipped before the extension
				// check.
				if (item.equalsIgnoreCase(ext) == false)
				{
					if (("m4a".equalsIgnoreCase(ext) == true) || ("mp3".equalsIgnoreCase(ext) == true))
					{
						String sItemPath = Constants.OUTPUT_AUDIO_DIR + "/" + item;
						oFile = new File(sItemPath);
						if (oFile.exists() == true)
						{
							// A matching file of zero length is deleted and left out, so the
							// listener only gets files with content.
							if (oFile.length() > 0)
							{
								// 정상화일
								OutputData item_data = new OutputData();
								item_data.setpath(oFile.getAbsolutePath());
								item_data.setname(oFile.getName());
								item_data.setlength(oFile.length());
								item_data.setlastmodified(oFile.lastModified());

								output_list.add(item_data);
							}
							else
							{
								// 정상화일 아님
								oFile.delete();
							}
						}
					}
				}
			}
		}
		return output_list;
	}

	@Override
	public void onPostExecute(ArrayList<OutputData> result)
	{
		if (m_listener != null)
		{
			m_listener.onResult(result);
		}
	}

	@Override
	public void onProgressUpdate(String... progress)
	{
	}
}
