/*
 * Copies a file or directory tree and lists the files under a path. copyFolder recurses through
 * directories, creating each missing destination directory, and streams each regular file through
 * a 40 KB buffer. copyDir is a String-based wrapper that prints and swallows any IOException.
 * dirTree returns the absolute paths of files only, recursing into subdirectories.
 */
package com.iqiyi.falcon.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileUtils {

	public static void copyFolder(File src, File dest) throws IOException{

		// Anything that is not a directory, including a path that does not exist, goes to the
		// byte-copy branch.
		if(src.isDirectory()){
            
			//if directory not exists, create it
			if(!dest.exists()){
			   // The mkdirs result is not checked; a failure shows up later when a child file
			   // can't be opened for writing.
			   dest.mkdirs();
			}

			//list all the directory contents
			String files[] = src.list();

			for (String file : files) {
			   //construct the src and dest file structure
			   File srcFile = new File(src, file);
			   File destFile = new File(dest, file);
			   //recursive copy
			   copyFolder(srcFile,destFile);
			}

		}else{
			//if file, then copy it
			//Use bytes stream to support all file types
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(src);
		        out = new FileOutputStream(dest);
		        
		        byte[] buffer = new byte[1024 * 40];
		        int read;
		        // Loops until read returns -1 at end of stream, writing only the bytes filled each
		        // time.
		        while((read = in.read(buffer)) > 0){
		        	out.write(buffer, 0, read);
		        }
		    }catch(IOException e ){
				// The exception still propagates to the caller, but only after the finally block
				// has closed both streams.
				throw e;
			}finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
				}
				// Each stream is closed in its own try so that a failure closing the input still
				// lets the output be closed.
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
				}
			}
		}
	}

	public static void copyDir( String srcPath, String trgPath )
	{
		try {
			copyFolder(new File(srcPath), new File(trgPath));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Directories contribute no entry of their own, so an empty directory adds nothing; a plain
	 * file as root gives a one-element list with its absolute path.
	 */
	public static ArrayList<String> dirTree(File root) {
		ArrayList<String> paths = new ArrayList<String>();
		if (root.isDirectory()) {
			for (File child : root.listFiles()) {
				if (child.isDirectory()) {
					ArrayList<String> childPaths = dirTree(child);
					paths.addAll(childPaths);
				} else {
					paths.add(child.getAbsolutePath());
				}
			}
		}else{
			paths.add(root.getAbsolutePath());
		}
		return paths;
	}

}
