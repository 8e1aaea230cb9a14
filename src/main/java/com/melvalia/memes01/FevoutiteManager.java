package com.melvalia.memes01;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Favourites are kept one URL per line in "fevourite.txt" in the external cache.
 */
public class FevoutiteManager {

    /**
     * Appends s only when no stored line equals it, so entries added here are never duplicated.
     * Either outcome shows a toast.
     */
    public void add(Activity applicationContext, String s) {

        FileManager fileManager=new FileManager();
        String []a= fileManager.readFromFile(UniversalConstant.FEVOUTITE_DATA_FILE);
        ArrayList<String>list=new ArrayList<>();
        for(String b:a){
            b=b.replace("\n","");
            list.add(b);
        }
        if(!list.contains(s)) {
            fileManager.saveExternalCache(UniversalConstant.FEVOUTITE_DATA_FILE, s + "\n");
            L.toast(applicationContext.getApplicationContext(), "Item added");

        }
        else
            L.toast(applicationContext.getApplicationContext(),"Already exist");
    }

    /**
     * Rewrites the file without url. ArrayList.remove drops only the first equal line. Then the
     * first bitmap with that url is removed from the caller's list.
     */
    public void remove(ArrayList<FavouriteFragment.mImageClass> images, Activity applicationContext, String url) {
        FileManager fileManager=new FileManager();
        String []a=fileManager.readFromFile(UniversalConstant.FEVOUTITE_DATA_FILE);
        ArrayList<String>list=new ArrayList<>();
        for(String b:a){
            list.add(b.replace("\n",""));
        }
        list.remove(url);
        int i=0;
        if(list.size()!=0) {
            // first line overwrites the file, the rest are appended
            fileManager.saveExternalCache(UniversalConstant.FEVOUTITE_DATA_FILE, list.get(0) + "\n", false);
            for (i = 1; i < list.size(); i++)
                fileManager.saveExternalCache(UniversalConstant.FEVOUTITE_DATA_FILE, list.get(i) + "\n");
        }
        else{
            // When nothing remains, the file is truncated to zero bytes.
            fileManager.saveExternalCache(UniversalConstant.FEVOUTITE_DATA_FILE, "", false);
        }
        for(int f=0;f<images.size();f++)
        {
            if(images.get(f).url.compareTo(url)==0)
            {
                images.remove(f);
                break;
            }
        }

        L.toast(applicationContext.getApplicationContext(), "Deleted");
    }
}
