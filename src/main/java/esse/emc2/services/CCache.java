/*
 * Stores strings on disk under a given directory. Each key maps to a numbered body file f_N in a
 * subdirectory, and the key-to-number map is serialized into a separate header file. The
 * constructor loads that header, put and get write and read one serialized CObject per key, and
 * flush writes the map back. An unreadable header wipes the whole cache.
 */
package esse.emc2.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class CCache {

	private static final String BODY_FILE_DIRECTORY = "soccerfan.cache";
	private static final String HEADER_FILE = "fdaklfskalf.cache";
	
	private File dir;
	private File bodyDir;
	private File headerFile;
	
	/**
	 * Maps each key to its body file number. It is loaded from the header at construction and
	 * saved only by flush, so keys put since the last flush are lost on restart.
	 */
	private transient CHashMap<String, Integer> map;
	
	/**
	 * Throws if dir is missing or is a file, and creates the body subdirectory when it is absent.
	 */
	public CCache(final File dir) throws IOException {
		if (!dir.exists() || dir.isFile()) {
			throw new IOException();
		}
		this.dir = dir;
		this.bodyDir = new File(this.dir.getAbsolutePath() + "/" + BODY_FILE_DIRECTORY);
		this.headerFile = new File(this.dir.getAbsolutePath() + "/" + HEADER_FILE);
		if (this.bodyDir.isFile() || !this.bodyDir.exists()) {
			this.bodyDir.mkdir();
		}
		
		map = new CHashMap<String, Integer>();
		if(this.headerFile.exists()){
			 
			FileInputStream fis = new FileInputStream(headerFile);
			
			try {
				ObjectInputStream ois = new ObjectInputStream(fis);
				map = (CHashMap<String, Integer>)ois.readObject();
				
			} catch (Exception e) {
				// The map keeps the empty instance set above, which matches the cache that was
				// just deleted.
				e.printStackTrace();
				//if file corrupted, delete all cache and create new
				clearCache(dir);
				this.bodyDir.mkdir();
			} 
			
			fis.close();
		}
		
	}
	
	public static void clearCache(final File dir){
		File bodyDir = new File(dir.getAbsolutePath() + "/" + BODY_FILE_DIRECTORY);
		File headerFile = new File(dir.getAbsolutePath() + "/" + HEADER_FILE);
		headerFile.delete();
		deleteFile(bodyDir);
	}
	
	/**
	 * listFiles gives null for a plain file or a missing path, which is then deleted directly.
	 * Otherwise children go first, since a directory must be empty before it can be deleted.
	 */
	private static void deleteFile(final File f){
		File files[] = f.listFiles();
		if (files == null) {
			f.delete();
			return;
		}
		for(File element : files){
			if(element.isFile()){
				element.delete();
			}else{
				deleteFile(element);
			}
		}
		f.delete();
	}
	
	public void put(final String key, final CObject value) throws IOException{
		//add
		int i;
		// An existing key reuses its number, so its body file is overwritten.
		if(this.map.containsKey(key)){
			i = (Integer)this.map.get(key);
		}else{
			i = getFileIdx();
			this.map.put(key, i);
		}
		File bodyFile = new File(this.bodyDir.getAbsolutePath() + "/f_" + i);
		FileOutputStream fos = new FileOutputStream(bodyFile, false);
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		oos.writeObject(value);
		fos.flush();
		fos.close();
	}
	
	// smallest body file index not yet in use
	private int getFileIdx(){
		// Scans upward from 1, so with 1, 2 and 4 in use it returns 3.
		int i = 1;
		while(this.map.containsValue(i)){
			i++;
		}
		return i;
	}
	
	public String get(final String key) throws IOException, ClassNotFoundException{
		// An unknown key gives null without touching the disk.
		if(!this.map.containsKey(key)){
			return null;
		}
		int i = (Integer)this.map.get(key);
		File bodyFile = new File(this.bodyDir.getAbsolutePath() + "/f_" + i);
		FileInputStream fis = new FileInputStream(bodyFile);
		
		ObjectInputStream ois = new ObjectInputStream(fis);
		CObject cobj = (CObject)ois.readObject();
		fis.close();
		return cobj.obj;
	}
	
	public synchronized void flush(){
		try
		{
			synchronized (this.map) {
				
				if(!this.headerFile.exists()){
					this.headerFile.createNewFile();

				}
				FileOutputStream fos = new FileOutputStream(this.headerFile, false);
				
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(this.map);
				
				fos.flush();
				fos.close();
			}
			
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
}
