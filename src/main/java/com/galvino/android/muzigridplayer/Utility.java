/*
 * Static helpers for density conversion, bitmap shaping, list set operations, album-art decoding
 * and ID3 tag writing. The largest path, setID3Data, reads an MP3 with mp3agic and writes the
 * edited tags to a file either at or beside the original. It then deletes the old file, or passes
 * the item to addToTrash, and updates the song map on the MainActivity's application object. These
 * steps run in that order so the item re-enters the map with its new path. prepareAlbumArt decodes
 * embedded cover art at a reduced sample size, and the other helpers stand alone.
 */
package com.galvino.android.muzigridplayer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Utility {
	

	/**
	 * Converts dp to pixels against a 240 dpi baseline (160 × 1.5) and truncates the result; e.g.
	 * at densityDpi 480 the factor is 480 / 160 / 1.5 = 2, so 10 dp gives 20.
	 */
	public static int dp2p(Context context,int dp) {
		
		Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();		
	    float px = dp * (metrics.densityDpi / 160f / 1.5f);
	    
	    return (int)px;
	}
	

	/**
	 * Inverse of dp2p using the same 240 dpi baseline; at densityDpi 480, 20 px gives 1.5 × 20 / 3
	 * = 10. Both conversions truncate, so a round trip can lose up to one unit.
	 */
	public static int p2dp(Context context,int px) {
		
		Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();		
	    float dp = 1.5f * px / (metrics.densityDpi / 160f);
	    
	    return (int)dp;
	}
	
    /**
     * Clips the bitmap to a rounded rectangle with corner radius pixels; on any failure, including
     * a null input, the input is returned unchanged.
     */
    public static  Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
    	Bitmap ret = bitmap;
    	try{
 
    		ret= Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    		Canvas canvas = new Canvas(ret);
    		final int color = 0xff424242;
    		final Paint paint = new Paint();
    		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    		final RectF rectF = new RectF(rect);
    		paint.setAntiAlias(true);
    		// Starts fully transparent so pixels outside the rounded shape stay clear.
    		canvas.drawARGB(0, 0, 0, 0);
    		// Only the opaque alpha of this colour matters, because the next draw replaces the RGB
    		// values with the source bitmap's.
    		paint.setColor(color);
    		canvas.drawRoundRect(rectF, pixels, pixels, paint);
 
    		// SRC_IN keeps bitmap pixels only where the rounded rectangle was painted, which
    		// produces the clipped corners.
    		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    		canvas.drawBitmap(bitmap, rect, rect, paint);
    	}catch (Exception e) {
    		ret = bitmap;
    	}
    	return ret;
     }


	  /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only the read-write mounted state counts; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the text after the last dot, e.g. "a.b.mp3" gives "mp3"; with no dot lastIndexOf is
     * -1, so the whole name is returned.
     */
    public static String getFileExt(String file){
    	return file.substring(file.lastIndexOf(".") + 1, file.length());
    }
    
    
    /**
     * Writes the fields of id3data that are set (non-null, or not -1 for numbers) into the file's
     * ID3v2 tag, then points playItem at the written file. Errors show a toast instead of
     * propagating.
     */
    public static void setID3Data(final MainActivity context, final MusicRetriever.Item playItem,final ID3Data id3data){
    	try{
    		 if (!isExternalStorageWritable()) {
    			 Toast.makeText(context, "Cannot write to SD Card/External Storage...", Toast.LENGTH_LONG).show();
    			 return;
    		 } 
    		 
    		 
    		 Mp3File mp3file=new Mp3File(playItem.path);
    		 
    		 File oldFile = new File(playItem.getPath());
    		 File folder = oldFile.getParentFile();
    		 File newFile=null;
    		 // For "song.mp3" the original is moved to "oldsong.mp3", so the tagged copy can be
    		 // saved under the original path.
    		 File renFile= new File(folder,"old"+oldFile.getName());
    		 boolean newfileCreated=false;
    		 boolean renameSuccess = false;
    		 try{
    			 renameSuccess = oldFile.renameTo(renFile);
    			 if(renameSuccess){
		    		 Log.e("====TagEditor","Renaming Done" );

    			     // After a successful rename the output goes to the original path and oldFile
    			     // names the renamed copy. The file is re-read from there because the original
    			     // path no longer exists.
    			     newFile =oldFile;
    			     oldFile=renFile;
		    		 mp3file = new Mp3File(renFile.getAbsolutePath());
    			 }

    			 
    		 }catch (Exception e) {
    			 Log.e("TagEditor","Error Renaming "+ e.getMessage() );

			}
    	     
    		 
		     
    		 if(!renameSuccess){
    			 Log.e("TagEditor","Error Renaming file, so creating a new one for. "+ oldFile.getAbsolutePath());
    			 // The fallback writes beside the original as "new_song.mp3", and the original is
    			 // deleted later; mp3file still reads from the original path.
    			 newFile = new File(new File(playItem.path).getParentFile(),"new_" + oldFile.getName());
    			 newfileCreated =true;
    		 }

		     ID3v2 id3v2Tag;
		     try{
		         Log.e("====LOG","Saving to:" + newFile.getAbsolutePath() );
			     if (mp3file.hasId3v2Tag()) {
			 		 id3v2Tag=   mp3file.getId3v2Tag();

			       } else {
			         // mp3 does not have an ID3v2 tag, let's create one..
			    	   if (mp3file.hasId3v1Tag()) {
			    		    // A v1 tag is dropped when a v2 tag is created, so the saved file
			    		    // carries only the new tag.
			    		    mp3file.removeId3v1Tag();
			    	   }
			         id3v2Tag = new ID3v24Tag();
			         mp3file.setId3v2Tag(id3v2Tag);
			       }
			   
			        
		            if(id3data.cover!=null){			
		    		    ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    		    // to compress image type:jpg,quality:0-100 0 means compress for small size, 100 means compress for max quality
		    		    id3data.cover.compress(Bitmap.CompressFormat.JPEG,100,stream);
		    		    byte[] imageInByte = stream.toByteArray();
		    		    id3v2Tag.setAlbumImage(imageInByte, "image/jpeg");
		            }
		            
		            
	
		            if(id3data.album!=null)
		            	id3v2Tag.setAlbum(id3data.album);
		            
		            if(id3data.title!=null)
		            	id3v2Tag.setTitle(id3data.title);
		            
		            if(id3data.artist!=null)
		            	id3v2Tag.setArtist(id3data.artist);
		            
		            // -1 marks an unset number for genre, year and track; any other value is
		            // written.
		            if(id3data.genre!=-1)
		            	id3v2Tag.setGenre(id3data.genre);
		            
		            if(id3data.composer!=null)
		            	id3v2Tag.setComposer(id3data.composer);
		            
		            if(id3data.url!=null)
		            	id3v2Tag.setUrl(id3data.url);
		            
		            if(id3data.year!=-1)
		            	id3v2Tag.setYear("" + id3data.year);
		            
		            if(id3data.track!=-1)
		            	id3v2Tag.setTrack(""+id3data.track);
		            
		            if(id3data.lyrics!=null)
		            	id3v2Tag.setLyrics(id3data.lyrics);
		            
		            
		            mp3file.save(newFile.getAbsolutePath());	    
		     }catch (Exception e) {
		    	 Log.e("TagEditor","Error Saving File " + newFile.getAbsolutePath() + e.getMessage());
	    		 // Below API 19 the save is abandoned; from 19 on it retries in the public Music
	    		 // folder under the song's file name, and a second failure reaches the outer catch.
	    		 // When the write fails for good, a renamed original goes back to its path.
	    		 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { 
	    			 	if(renameSuccess) oldFile.renameTo(new File(playItem.path));
	    			 	Toast.makeText(context, "Cannot write to SD Card/External Storage...", Toast.LENGTH_LONG).show();
	    			 	return;	    		          		 
	    		  }else{
	    	           newFile=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), new File(playItem.path).getName());	
				        try{ mp3file.save(newFile.getAbsolutePath()); }
				        catch (Exception retryEx) {
				        	if(renameSuccess) oldFile.renameTo(new File(playItem.path));
				        	throw retryEx;
				        }
				        newfileCreated=true;
			            Log.e("====LOG","KitKat - Saved to:" + newFile.getAbsolutePath() );
	    		  } 			}
	    		 
    
	    		 
		     // Only a file at a new path is announced to the media scanner; a save at the original
		     // path is not.
		     if(newfileCreated){
     		       Log.e("====LOG","Broadcast new file ..." );

		    	 	
		    	 	Uri contentUri = Uri.fromFile(newFile);
		    	 	
			        // KitKat and later scan the single file; older releases fall back to the
			        // mounted broadcast.
			        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				          Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
				          context.sendBroadcast(mediaScanIntent);
			        } else {
				          context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, contentUri));
			        }
		     }
    		 
    		 // The play list is looked up before the item leaves the song map, and the item is put
    		 // back under it once its fields and path are updated.
    		 GalvinoApplication.PlayList curPlayList = context.mApp.getPlayList(playItem);
		     context.mApp.songs.remove(playItem);
	   		   

		     	//delete old file
		        try { oldFile.delete(); }
           	    catch (Exception e) { Log.e("TagEditor","Error deleting File " + oldFile.getAbsolutePath() + e.getMessage() ); }
                // oldFile names the renamed original, or the original itself when renaming failed;
                // if it survives deletion, the item is passed to addToTrash.
                if(oldFile.exists()){
                    Log.e("TagEditor","Error deleting File " + oldFile.getAbsolutePath());
                    context.mApp.addToTrash(playItem);
                }  
		     
		     if(id3data.album!=null)
		    	 playItem.album=id3data.album;
		     
		     if(id3data.title!=null)
		    	 playItem.title=id3data.title;
		     
		     if(id3data.artist!=null)
		    	 playItem.artist=id3data.artist;
		     
		     
		     if(id3data.composer!=null)
		    	 playItem.composer=id3data.composer;
		     
		     
		     if(id3data.year!=-1)
		    	 playItem.year=id3data.year;
		     
		     if(id3data.track!=-1)
		    	 playItem.track=id3data.track;
		   
		     
		     
		     // playItem now refers to the saved file: the original path, the new_ file or the
		     // Music-folder copy.
		     playItem.path=newFile.getAbsolutePath();
		     
		     // Metadata refresh failures are ignored so the item is still re-added to the map.
		     try{ context.mApp.processMetadata(playItem); }catch (Exception e) {}
		     
		     context.mApp.songs.put(playItem,curPlayList);
	    		
	    	 context.mApp.setSaveRequired();
	         
    	}catch (Exception ex) {
    		Log.e("===TagEditor","ERROR:"+ ex.getMessage());
			Toast.makeText(context, "ERROR:"+ ex.getMessage(), Toast.LENGTH_LONG).show();
		}
    }
    
    
    
    /**
     * Merges through a HashSet, so duplicates within and across the lists collapse by equals and
     * hashCode, and the result order is unspecified.
     */
    public static <T> ArrayList<T> union(ArrayList<T> list1, ArrayList<T> list2) {
        Set<T> set = new HashSet<T>();

        set.addAll(list1);
        set.addAll(list2);

        return new ArrayList<T>(set);
    }
    
    /**
     * Keeps list1's order and any duplicates it has; each contains call scans list2, so the cost
     * grows with the product of the two sizes.
     */
    public static <T> List<T> intersection(List<T> list1, List<T> list2) {
        List<T> list = new ArrayList<T>();

        for (T t : list1) {
            if(list2.contains(t)) {
                list.add(t);
            }
        }

        return list; 
    }
    
    /**
     * Returns the cover embedded in the file's ID3v2 tag, downsampled toward a 512 (large) or 256
     * target. Returns null when there is no v2 tag, no image, or any exception.
     */
    public static Bitmap prepareAlbumArt(String path,boolean large){
    	Bitmap result=null;	
    	try{
    		 Mp3File mp3file=new Mp3File(path);
     		 if (mp3file.hasId3v2Tag()) { 			
     			 ID3v2 id3v2Tag=   mp3file.getId3v2Tag();
     			 byte[] imageData=id3v2Tag.getAlbumImage();
     			 if(imageData!=null){
        		                BitmapFactory.Options o = new BitmapFactory.Options();
        		                // The bounds-only decode fills outWidth and outHeight without
        		                // allocating pixels, so result stays null until the second decode.
        		                o.inJustDecodeBounds=true;
        		                result = BitmapFactory.decodeByteArray(imageData,0,imageData.length,o);
        		                final int REQUIRED_SIZE;
        		                if(large){
    	        		                //Find the correct scale value. It should be the power of 2.
    	        		                REQUIRED_SIZE=512;
        		                }else{
    		                		//Find the correct scale value. It should be the power of 2.
    		                		REQUIRED_SIZE=256;
        		                }

        		                int width_tmp=o.outWidth, height_tmp=o.outHeight;
    			                int scale=1;
    			                // Halves while both halved sides stay at or above the target; e.g.
    			                // 2000x1500 with target 512 halves once to 1000x750 (500 is below
    			                // 512), giving scale 2.
    			                while(true){
    			                    if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
    			                        break;
    			                    width_tmp/=2;
    			                    height_tmp/=2;
    			                    scale*=2;
    			                }

    			                //decode with inSampleSize
    			                BitmapFactory.Options o2 = new BitmapFactory.Options();
    			                o2.inSampleSize=scale;
    			                result = BitmapFactory.decodeByteArray(imageData,0,imageData.length, o2);   
     			 }
     		 }
    	}catch (Exception e) {
		}
    	return result;
    }
    
    
    public static Bitmap screenShot(View view) {
        // The view must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
