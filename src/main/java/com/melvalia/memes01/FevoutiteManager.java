/*
 * Keeps the favourites file in step with the user's choices, one URL per line. add appends a URL
 * unless it is already present. remove rewrites the file without the URL and drops the matching
 * row from the caller's image list. Both first read the whole file through FileManager.
 */
package com.melvalia.memes01;

import android.app.Activity;

import java.util.ArrayList;

public class FevoutiteManager {

    /**
     * Appends url only when no stored line equals it, so entries added here are never duplicated.
     * Either outcome shows a toast.
     */
    public void add(Activity activity, String url) {

        FileManager fileManager=new FileManager();
        String []lines= fileManager.readFromFile(UniversalConstant.FEVOUTITE_DATA_FILE);
        ArrayList<String>list=new ArrayList<>();
        for(String line:lines){
            line=line.replace("\n","");
            list.add(line);
        }
        // contains compares exact strings, so URLs that differ in any character count as different
        // entries.
        if(!list.contains(url)) {
            fileManager.saveExternalCache(UniversalConstant.FEVOUTITE_DATA_FILE, url + "\n");
            L.toast(activity.getApplicationContext(), "Item added");

        }
        else
            L.toast(activity.getApplicationContext(),"Already exist");
    }

    public void remove(ArrayList<FavouriteFragment.mImageClass> images, Activity activity, String url) {
        FileManager fileManager=new FileManager();
        String []lines=fileManager.readFromFile(UniversalConstant.FEVOUTITE_DATA_FILE);
        ArrayList<String>list=new ArrayList<>();
        for(String line:lines){
            list.add(line.replace("\n",""));
        }
        // List.remove(Object) deletes only the first line equal to url.
        list.remove(url);
        int i=0;
        if(list.size()!=0) {
            // first line overwrites the file, the rest are appended
            fileManager.saveExternalCache(UniversalConstant.FEVOUTITE_DATA_FILE, list.get(0) + "\n", false);
            for (i = 1; i < list.size(); i++)
                fileManager.saveExternalCache(UniversalConstant.FEVOUTITE_DATA_FILE, list.get(i) + "\n");
        }
        else{
            // With no entries left, the file is truncated to zero bytes.
            fileManager.saveExternalCache(UniversalConstant.FEVOUTITE_DATA_FILE, "", false);
        }
        for(int f=0;f<images.size();f++)
        {
            // compareTo returns 0 only for equal strings. The loop stops at the first match, so at
            // most one row is removed.
            if(images.get(f).url.compareTo(url)==0)
            {
                images.remove(f);
                break;
            }
        }

        L.toast(activity.getApplicationContext(), "Deleted");
    }
}
