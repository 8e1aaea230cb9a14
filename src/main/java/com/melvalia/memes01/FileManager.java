/*
 * Reads and writes small text files in the UniversalConstant.EXTERNAL_CACHE directory. Each public
 * method takes a bare file name and resolves it there. Writes go through WriteData, which appends
 * or overwrites and logs I/O errors instead of throwing them. Reads return the file's lines as an
 * array, which is empty when the file is absent.
 */
package com.melvalia.memes01;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileManager {
    public FileManager(){

    }
    /**
     * This two-argument form always appends.
     */
    public void saveExternalCache(String filename, String textContent){
        File file=new File(UniversalConstant.EXTERNAL_CACHE,filename);
        WriteData(file,textContent,true);
    }
    /**
     * With append true the text is added to the end of the file. False overwrites it.
     */
    public void saveExternalCache(String filename, String textContent, boolean append){
        File file=new File(UniversalConstant.EXTERNAL_CACHE,filename);
        WriteData(file,textContent,append);
    }
    public void saveInternalCache(){

    }

    private void WriteData(File file, String textContent, boolean append) {
        FileOutputStream fileOutputStream=null;
        try{
            // With append false, the stream truncates any existing content before writing. A
            // missing file is created if its directory exists.
            fileOutputStream=new FileOutputStream(file,append);
            // String.getBytes uses the platform default charset.
            fileOutputStream.write(textContent.getBytes());
        }catch (IOException e)
        {
            L.d("Write to external cache error IOExceptiom: \n"+e);
        }
        finally {
            // The stream stays null when opening failed, so there is nothing to close.
            if(fileOutputStream!=null)
            {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    L.d(e.toString());
                }
            }
        }

    }
    public boolean isExist(String filename)
    {
        File file=new File(UniversalConstant.EXTERNAL_CACHE,filename);
        return file.exists();
    }
    public String[] readFromFile(String filename)
    {
        File file=new File(UniversalConstant.EXTERNAL_CACHE,filename);
        return ReadFile(file);
    }
    /**
     * Makes two passes: the first counts the lines to size the array, and the second fills it. For
     * an absent file it returns a zero-length array.
     */
    private String[] ReadFile(File file) {
        FileInputStream fis = null;
        String []data=new String[0];
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            L.d("File inputstream exception in readFile");
        }
        // When the file is absent, fis is null after the caught exception, so this return comes
        // before any use of it.
        if(!file.exists())
            return data;
        InputStreamReader isr=new InputStreamReader(fis);
        BufferedReader bufferedReader=new BufferedReader(isr);
        // count the lines first, then rewind and read them into the array
        int len=0;
        try {
            while(bufferedReader.readLine()!=null)
                len++;
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fis.getChannel().position(0);

        } catch (IOException e) {
            e.printStackTrace();
        }
        // The array length is the count from the first pass. The loop below fills it in order from
        // index 0.
        data=new String[len];
        int i=0;
        try {
            String temp;
            while ((temp=bufferedReader.readLine())!=null)
            {
                data[i++]=temp;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }
    public void removeFile(String filename) {
        File file = new File(UniversalConstant.EXTERNAL_CACHE,filename);
        // Files that do not exist are skipped. The boolean result of delete is not checked.
        if(file.exists()){
            file.delete();

        }
    }
}
