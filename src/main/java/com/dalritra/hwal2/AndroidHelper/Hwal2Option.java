/*
 * Keeps named integer options in a JSON array of {OptionName, Data} objects in OptionInfo.json
 * under the app's files directory. The constructor loads at once: a missing or empty file is
 * replaced with Push and NightPush both set to 1 and written back. SetOption rewrites the whole
 * file on every call. Each instance holds its own list, so one loaded earlier, like the one cached
 * in Hwal2Broadcast, does not see later writes from another instance.
 */
package com.dalritra.hwal2.AndroidHelper;

import android.content.Context;

import com.dalritra.utils.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Hwal2Option {
    /**
     * JSON keys for each entry, shared with Hwal2OptionInfo.
     */
    public static final String OPTION_NAME = "OptionName";
    public static final String DATA = "Data";

    public static final String PUSH = "Push";

    public static final String NIGHTPUSH = "NightPush";

    private String OPTION_INFO_FILE = "OptionInfo.json";

    private Context mContext;
    /**
     * Keeps file order; with duplicate names, GetOption and SetOption act only on the first.
     */
    public List<Hwal2OptionInfo> mOptionList;
    public Hwal2Option(Context context)
    {
        mContext = context;

        loadOption();
    }

    private void loadOption()
    {
        Hwal2Activity.Hwal2Log("Load Hwal2 Option Info."+mContext.getFilesDir().getPath());
        mOptionList = new ArrayList<>();
        File file = new File(mContext.getFilesDir(), OPTION_INFO_FILE);
        if (!file.exists() || file.length() == 0) {
            mOptionList.add(new Hwal2OptionInfo(PUSH));
            mOptionList.add(new Hwal2OptionInfo(NIGHTPUSH));
            saveOption();
            return;
        }

        FileInputStream fin = null;
        try {
            // The buffer is sized from the file length and filled by a single read.
            byte[] content = new byte[(int) file.length()];
            fin = new FileInputStream(file);
            // If the read hits end of file at once, the list stays empty, so GetOption then
            // returns 1 for every name.
            if (fin.read(content) == -1) {
                MyLog.e("Failed to read senders file.");
                return;
            }

            // Entries are appended as they parse, so a JSONException part way through keeps the
            // entries read before it.
            JSONArray infoFile = new JSONArray(new String(content));
            for (int infoIndex = 0; infoIndex < infoFile.length(); infoIndex++) {
                JSONObject infoJson = infoFile.getJSONObject(infoIndex);
                Hwal2OptionInfo info = Hwal2OptionInfo.fromJson(infoJson);
                mOptionList.add(info);
            }
        } catch (IOException e) {
            MyLog.e("Failed to read senders file.", e);
        } catch (JSONException e) {
            MyLog.e("Failed to deserialize senders.", e);
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public int GetOption(String optionName)
    {
        for(int outIndex = 0; outIndex < mOptionList.size() ;++outIndex)
        {
            if(mOptionList.get(outIndex).OptionName.equals(optionName))
                return mOptionList.get(outIndex).Data;
        }

        // A 0 check elsewhere therefore treats an unknown name as enabled.
        return 1;//없으면 기본값 ON
    }

    public void SetOption(String optionName, int data)
    {
        for(int outIndex = 0; outIndex < mOptionList.size() ;++outIndex)
        {
            if(mOptionList.get(outIndex).OptionName.equals(optionName))
            {
                // Only the first matching entry changes, and a name not in the list is not added.
                mOptionList.get(outIndex).Data = data;
                break;
            }
        }

        saveOption();
    }

    public void saveOption()
    {
        File file = new File(mContext.getFilesDir(), OPTION_INFO_FILE);
        JSONArray infoFileArray = new JSONArray();

        FileOutputStream fos = null;
        try {
            // Every entry is serialized before the file is opened, so a JSONException leaves the
            // old file untouched.
            for (int infoIndex = 0; infoIndex < mOptionList.size(); infoIndex++) {
                Hwal2OptionInfo info = mOptionList.get(infoIndex);
                infoFileArray.put(info.toJson());
            }

            // FileOutputStream truncates the file, so the new array replaces the old content
            // completely.
            fos= new FileOutputStream(file);
            fos.write(infoFileArray.toString().getBytes());
        } catch (IOException e) {
            MyLog.e("Failed to write senders file.", e);
        } catch (JSONException e) {
            MyLog.e("Failed to serialize senders.", e);
        }
        finally {
            if(fos != null){
                try {
                    fos.close();
                    // The save is logged only when the stream was opened and then closed without
                    // error.
                    Hwal2Activity.Hwal2Log("Save Hwal2 Option Info."+mContext.getFilesDir().getPath());
                } catch (IOException e) {
                }
            }
        }
    }
}
