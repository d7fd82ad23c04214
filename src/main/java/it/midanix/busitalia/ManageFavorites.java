/*
 * The list is loaded from a file when the object is built. Every change then rewrites the whole
 * list to "favorites" plus the database number plus ".save" through Java serialization. A missing
 * or unreadable file prints a stack trace and gives an empty list. Indexes follow insertion order.
 */
package it.midanix.busitalia;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Persists a list of favorite stops, each held as a map with the keys "stop_id" and "description",
 * in one private file per database, so each city keeps its own.
 */
public class ManageFavorites {
    private int mDatabaseNumber;
    /**
     * Static, so every instance shares one list and each new instance replaces it with the
     * contents of its database's file.
     */
    private static ArrayList<HashMap<String, String>> mArray;
    private Context ctx;

    /**
     * add does not check this limit.
     */
    public static int MAX_NUM_FAVORITES = 50;

    public ManageFavorites(Context context, int databaseNumber) {
        mDatabaseNumber = databaseNumber;
        ctx = context;

        // Unchecked cast. The result is null whenever the file is absent or could not be read.
        ArrayList<HashMap<String, String>> tmpArray = (ArrayList<HashMap<String, String>>)deserializeObject();
        if (tmpArray == null) {
            mArray = new ArrayList<HashMap<String, String>>();
        }
        else {
            mArray = tmpArray;
        }
    }

    public void add(String stopId) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("stop_id", stopId);
        hashMap.put("description", "");
        // A stop that is already present is not added a second time, but the file is still
        // rewritten.
        if (!isPresent(stopId)) {
            mArray.add(hashMap);
        }

        serializeObject(mArray);
    }

    public String stopIdAtIndex(int index) {
        return mArray.get(index).get("stop_id");
    }

    public String descriptionAtIndex(int index) {
        String retString = mArray.get(index).get("description");
        // An empty description, which add always stores, comes back as null.
        if (retString.equals(""))
            retString = null;
        return retString;
    }

    public boolean isPresent(String stopId) {
        if (mArray.size() > 0) {
            // A linear scan on stop_id. A null stopId argument matches nothing.
            for (HashMap<String, String> hashMap : mArray) {
                if (hashMap.get("stop_id").equals(stopId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setDescriptionAtIndex(int index, String strDescription) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("stop_id", mArray.get(index).get("stop_id"));
        hashMap.put("description", strDescription);
        // The entry is swapped for a new map at the same index, so the favourite keeps its
        // position.
        mArray.remove(index);
        mArray.add(index, hashMap);

        serializeObject(mArray);
    }

    public void removeStopWithId(final String stopId) {
        int i = 0;
        for (HashMap<String, String> hashMap : mArray) {
            if (hashMap.get("stop_id").equals(stopId)) {
                // The break is required: removing inside a for-each and then continuing would
                // throw ConcurrentModificationException. Only the first match goes. With no match
                // the list stays as it is but is saved again.
                mArray.remove(i);
                break;
            }
            i++;
        }

        serializeObject(mArray);
    }

    public int count() {
        return mArray.size();
    }

    public void removeLast() {
        // On an empty list this computes index -1 and throws IndexOutOfBoundsException.
        mArray.remove(mArray.size() - 1);

        serializeObject(mArray);
    }

    public void removeAtIndex(int index) {
        mArray.remove(index);

        serializeObject(mArray);
    }

    // Serialize mArray
    private void serializeObject(Object data) {
        // For example, database 2 writes "favorites2.save". MODE_PRIVATE replaces the earlier
        // contents each time.
        String fileName = "favorites" + mDatabaseNumber + ".save";
        try {
            FileOutputStream fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(data);
            oos.close();
        }  catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Deserialize mArray
    private Object deserializeObject() {
        Object result = null;
        String fileName = "favorites" + mDatabaseNumber + ".save";

        try {
            FileInputStream fis = ctx.openFileInput(fileName);
            ObjectInputStream ois = new ObjectInputStream(fis);
            result = ois.readObject();
            ois.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }
}
