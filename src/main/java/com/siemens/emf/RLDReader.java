/*
 * Parses a stream of tagged entries, each a 4-byte id, a 4-byte length and a payload, into a list,
 * then renders a device picture from them. The "SCRN" entry gives the device and display
 * rectangles, the id of the screen picture entry and a button count, and "BTNS" gives one
 * DeviceButtonDesc per button. makeBitmap makes a bitmap the size of the device rectangle, replays
 * the screen entry as EMF records onto it, replays each button's entry as WMF records onto a
 * separate bitmap, labels it and copies it to the button's rectangle. The constructor runs
 * readEntries, populate and makeBitmap in that order because each reads fields the one before it
 * fills. dispose drops the bitmap and getBitmap rebuilds it on demand.
 */
package com.siemens.emf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class RLDReader {

	  /**
	   * Read once by readEntries during construction; after that the stream is at, or close to,
	   * its end.
	   */
	  final private ByteArrayInputStream mByteStreamDeviceLayoutData;
	  /**
	   * Entries in stream order. getEntry returns the first match, so a later entry with a
	   * duplicate id is never used.
	   */
	  final private ArrayList<RLDEntry> mEntries;
	  /**
	   * Filled only by populate, in BTNS order; makeBitmap indexes it by position from 0 to
	   * mNumberOfButtons-1.
	   */
	  final private ArrayList<DeviceButtonDesc> mButtons;
	  
	  private Bitmap mBitmap;
	  /**
	   * Four bytes of the SCRN entry turned into a String with the platform default charset; used
	   * as the key to find the screen picture entry.
	   */
	  private String mScreenWMFID;
	  /**
	   * Stays 0 unless SCRN supplies a count; populate adds exactly this many descriptors to
	   * mButtons.
	   */
	  private int mNumberOfButtons;
	  /**
	   * Its width and height set the size of the main bitmap and are reported by getDeviceWidth
	   * and getDeviceHeight.
	   */
	  private Rect mDeviceRect;
	  /**
	   * Only its left and top are used, through getScreenOffsetX and getScreenOffsetY.
	   */
	  private Rect mDisplayRect;
	
	  /**
	   * Reads the fixed 40-byte SCRN layout: device rectangle at bytes 0-15, display rectangle at
	   * 16-31 (each as left, top, right, bottom), picture id at 32-35 and button count at 36-39.
	   * Then reads mNumberOfButtons descriptors from BTNS.
	   */
	  private void populate() {
		  RLDEntry entry = this.getEntry("SCRN");
		  if(entry.getID().equals("SCRN")) {
			  
			  byte[] data = entry.getData();
			  
			  int offset = 0;			  
			  // Little-endian 32-bit decode. Java evaluates operands left to right, so offset++
			  // takes bytes 0,1,2,3 in order. The masks drop the sign extension of the lower
			  // bytes, and the top byte keeps its sign, so bytes 10 00 00 00 give 16 and FF FF FF
			  // FF give -1.
			  int devLeft = 0x000000ff & ((int)data[offset++]) | ((0x0000ffff & ((int)data[offset++]<<8)) | ((0x00ffffff & ((int)data[offset++]<<16)) | ((int)data[offset++]<<24)));
			  int devTop = 0x000000ff & ((int)data[offset++]) | ((0x0000ffff & ((int)data[offset++]<<8)) | ((0x00ffffff & ((int)data[offset++]<<16)) | ((int)data[offset++]<<24)));
			  int devRight = 0x000000ff & ((int)data[offset++]) | ((0x0000ffff & ((int)data[offset++]<<8)) | ((0x00ffffff & ((int)data[offset++]<<16)) | ((int)data[offset++]<<24)));
			  int devBottom = 0x000000ff & ((int)data[offset++]) | ((0x0000ffff & ((int)data[offset++]<<8)) | ((0x00ffffff & ((int)data[offset++]<<16)) | ((int)data[offset++]<<24)));
			  mDeviceRect = new Rect(devLeft, devTop, devRight, devBottom);
			  
			  int disLeft = 0x000000ff & ((int)data[offset++]) | ((0x0000ffff & ((int)data[offset++]<<8)) | ((0x00ffffff & ((int)data[offset++]<<16)) | ((int)data[offset++]<<24)));
			  int disTop = 0x000000ff & ((int)data[offset++]) | ((0x0000ffff & ((int)data[offset++]<<8)) | ((0x00ffffff & ((int)data[offset++]<<16)) | ((int)data[offset++]<<24)));
			  int disRight = 0x000000ff & ((int)data[offset++]) | ((0x0000ffff & ((int)data[offset++]<<8)) | ((0x00ffffff & ((int)data[offset++]<<16)) | ((int)data[offset++]<<24)));
			  int disBottom = 0x000000ff & ((int)data[offset++]) | ((0x0000ffff & ((int)data[offset++]<<8)) | ((0x00ffffff & ((int)data[offset++]<<16)) | ((int)data[offset++]<<24)));
			  mDisplayRect = new Rect(disLeft, disTop, disRight, disBottom);

			  // The id sits right after the two rectangles at offset 32; the next line moves past
			  // its four bytes before the count is read.
			  mScreenWMFID = new String(data, offset, 4);					
			  offset += 4;			  
			  mNumberOfButtons = 0x000000ff & ((int)data[offset++]) | ((0x0000ffff & ((int)data[offset++]<<8)) | ((0x00ffffff & ((int)data[offset++]<<16)) | ((int)data[offset++]<<24)));
		  }
		  
		  // BTNS is consulted only when the count is positive, so a layout with zero buttons needs
		  // no BTNS entry.
		  if(mNumberOfButtons>0) {
			  entry = this.getEntry("BTNS");
			  if(entry.getID().equals("BTNS")) {
				  byte[] data = entry.getData();
				  int buttonsLength = entry.getLength();
				  
				  // each button description takes 156 bytes
				  if( (DeviceButtonDesc.SIZE*mNumberOfButtons)!=buttonsLength)
					  Log.e("BTNS SIZE","MISMATCH");
			  
				  int offset = 0;
				  // Descriptor a starts at a*SIZE; with three buttons the offsets are 0, SIZE and
				  // 2*SIZE.
				  for(int a=0; a<mNumberOfButtons; a++) {
					  DeviceButtonDesc desc = new DeviceButtonDesc(data, offset);
					  offset += DeviceButtonDesc.SIZE;
					  mButtons.add(desc);
				  }
			  }
		  }
	  }
	  
	  /**
	   * All parsing and rendering happen here. Exceptions from populate or makeBitmap reach the
	   * caller, while errors inside the entry loop are caught in readEntries.
	   */
	  public RLDReader(ByteArrayInputStream byteStreamDeviceLayoutData) 
	  throws Exception {
		  mByteStreamDeviceLayoutData = byteStreamDeviceLayoutData;
		  mEntries = new ArrayList<RLDEntry>();
		  mButtons = new ArrayList<DeviceButtonDesc>();
		  this.readEntries();
	  }
	  
	  /**
	   * Splits the stream into RLDEntry objects until the bytes present at the start have been
	   * used, then builds the layout and the bitmap.
	   */
	  private void readEntries()
	  throws Exception {
		  byte[] bID = new byte[4];
		  byte[] bLength = new byte[4];
		  RLDEntry entry;

		  // Snapshot taken before any read; the loop ends once header plus payload bytes reach
		  // this total.
		  int available = mByteStreamDeviceLayoutData.available();
		  int totalRead = 0;
		  
		  // each entry: 4-byte id, 4-byte total length (including these 8 bytes), then the data
		  try {			  
			  while(true) {
				  mByteStreamDeviceLayoutData.read(bID);
				  mByteStreamDeviceLayoutData.read(bLength);			  
				  int length = byteArrayToInt(bLength);
				  // The stored length includes the 8 header bytes, so a field of 48 leaves a
				  // 40-byte payload, the size SCRN needs.
				  length -= 8;
				  // A field below 8 or a payload longer than what remains ends the loop and keeps
				  // the entries already parsed. This also bounds the array allocated on the next
				  // line.
				  if(length < 0 || length > mByteStreamDeviceLayoutData.available())
					  break;
			  
				  byte[] data = new byte[length];
				  mByteStreamDeviceLayoutData.read(data);
			  
				  entry = new RLDEntry(bID, length, data);			  
				  totalRead += 8;
				  totalRead += length;
			  
				  mEntries.add(entry);
				 
				  // totalRead counts 8 header bytes plus the payload for each entry, matching what
				  // was taken from the stream.
				  if(totalRead >= available)
					  break;
			  }
		 } catch(Exception e) {		 
		 }
	  
		 // Runs outside the try, so a missing or short SCRN, BTNS or picture entry raises an
		 // exception from the constructor.
		 this.populate();
		 this.makeBitmap();
	  }
	
	  /**
	   * Releases the bitmap and asks for a garbage collection; the next getBitmap call renders
	   * everything again from the parsed entries.
	   */
	  public void dispose() {
	    mBitmap = null;
		System.gc();	    
	  }
	  
	  /**
	   * Linear scan that returns the first entry whose id equals the argument, or null if none
	   * does. populate and makeBitmap call methods on the result directly, so they need the ids
	   * they ask for to be present.
	   */
	  private RLDEntry getEntry(String id) {
		  RLDEntry entry = null;
		  Iterator<RLDEntry> iter = mEntries.iterator();
		  while(iter.hasNext()) {
			  entry = iter.next();
			  if(entry.getID().equals(id))
				  return entry;
		  }
		  
			  return null;
		  }

	  
	  /**
	   * Same little-endian decode as in populate, over array[0..3]; bytes 30 00 00 00 give 48.
	   */
	  private int byteArrayToInt(byte[] array) {
		  return 0x000000ff & (int)array[0] | ((0x0000ffff & (int)array[1]<<8)) | ((0x00ffffff & (int)array[2]<<16)) | ((int)array[3]<<24);
	  }
	  
	  /**
	   * Replays EMF records onto the canvas. The header gives a signature, its own size and a
	   * bounds rectangle. Each record after it is a 4-byte type and a 4-byte size that counts
	   * those 8 bytes too. Handled cases read exactly their fields so nNext lands on the next
	   * record, and skipped cases move nSize-8 bytes. The world transform, paint colour, current
	   * path and the start of the last figure carry over from record to record.
	   */
	  private void drawEMF(Canvas canvas, int width, int height, byte[] data)
	  throws Exception {
		  int nNext = 0;
		  int recordNumber = 0;
		  float M11 = 1.0f; 
		  float M12 = 0.0f;
		  float M21 = 0.0f;
		  float M22 = 1.0f;	  
		  float Dx = 0.0f;
		  float Dy = 0.0f;	  
		  Paint paint = new Paint();
		  paint.setColor(Color.WHITE);
		  // Background drawn before any record. The last two arguments are the right and bottom
		  // edges, not a width and height.
		  canvas.drawRect(10, 10, width-20, height-20, paint);
		  float beginX = 0.0f;
		  float beginY = 0.0f;
		  Path thePath = new Path();

		  // BEGIN HEADER
		  int nSignature = (0x000000ff & ((int)data[nNext++]))
				         | (0x0000ffff & ((int)data[nNext++]<<8))
				         | (0x00ffffff & ((int)data[nNext++]<<16))
				         | (((int)data[nNext++]<<24));
	  
		  // Checked before any other field, so data of another kind fails at once without being
		  // drawn.
		  if(nSignature != EMFRecord.EMR_HEADER)
			  throw new Exception("IS NOT EMF");
	  
		  int nHeaderSize = (0x000000ff & ((int)data[nNext++]))
				          | (0x0000ffff & ((int)data[nNext++]<<8))
				          | (0x00ffffff & ((int)data[nNext++]<<16))
				          | (((int)data[nNext++]<<24));
	  
		  int BoundsLeft = (0x000000ff & ((int)data[nNext++]))
				         | (0x0000ffff & ((int)data[nNext++]<<8))
				         | (0x00ffffff & ((int)data[nNext++]<<16))
				         | (((int)data[nNext++]<<24));
	  
		  int BoundsTop = (0x000000ff & ((int)data[nNext++]))
				        | (0x0000ffff & ((int)data[nNext++]<<8))
				        | (0x00ffffff & ((int)data[nNext++]<<16))
				        | (((int)data[nNext++]<<24));
	  
		  int BoundsRight = (0x000000ff & ((int)data[nNext++]))
		   		          | (0x0000ffff & ((int)data[nNext++]<<8))
		   		          | (0x00ffffff & ((int)data[nNext++]<<16))
		   		          | (((int)data[nNext++]<<24));
	  
		  int BoundsBottom = (0x000000ff & ((int)data[nNext++]))
		   	    	         | (0x0000ffff & ((int)data[nNext++]<<8))
		   	    	         | (0x00ffffff & ((int)data[nNext++]<<16))
		   	    	         | (((int)data[nNext++]<<24));
	  
		  Rect boundsRect = new Rect(BoundsLeft,
		 		   	                 BoundsTop, 
		 		   	                 BoundsRight, 
		 		   	                 BoundsBottom);

		  // the vertical scale is applied to both axes
		  float fXScale = (float)boundsRect.width() / (float)width;
		  // Bounds height divided by bitmap height; bounds 960 high on a 480-pixel bitmap gives
		  // 2.0, so a y of 600 draws at 300.
		  float fYScale = (float)boundsRect.height() / (float)height;
	  
		  nNext = nHeaderSize; // skip header
		  // END HEADER
	  
		  int recordType = (0x000000ff & ((int)data[nNext++]))
		   		         | (0x0000ffff & ((int)data[nNext++]<<8))
		   		         | (0x00ffffff & ((int)data[nNext++]<<16))
		   		         | (((int)data[nNext++]<<24));
	  
		  while(recordType != EMFRecord.EMR_EOF) {
		    	  
		    // nSize includes the 8 bytes of type and size already consumed, hence the nSize-8
		    // skips below.
		    int nSize = (0x000000ff & ((int)data[nNext++]))
		       		  | (0x0000ffff & ((int)data[nNext++]<<8))
		       		  | (0x00ffffff & ((int)data[nNext++]<<16))
		       		  | (((int)data[nNext++]<<24));
	    
		    switch(recordType) {
			
			case EMFRecord.EMR_SETWINDOWEXTEX:
				nNext += nSize-8;
				break;
		    	  
			case EMFRecord.EMR_SETWINDOWORGEX:
				nNext += nSize-8;
				break;
			
			case EMFRecord.EMR_EOF:
				nNext += nSize-8;
				break;
			
			case EMFRecord.EMR_SETBKCOLOR: {
				int color = (0x000000ff & ((int)data[nNext++]))<<16
						| (0x000000ff & ((int)data[nNext++]))<<8
						| (0x000000ff & ((int)data[nNext++]))
						| (((int)data[nNext++]<<24));
				color |= 0xff000000;
				paint.setColor(color);
				Log.w("COLOR", Integer.toHexString(color));
			} 
			break;
		    	  
		    case EMFRecord.EMR_MOVETOEX: {
		    	// Reads the point as 32-bit signed integers and converts it to float before the
		    	// transform.
		    	float x = (0x000000ff & ((int)data[nNext++]))
		    		  | (0x0000ffff & ((int)data[nNext++]<<8))
		    		  | (0x00ffffff & ((int)data[nNext++]<<16))
		    		  | (((int)data[nNext++]<<24));
		    	float y = (0x000000ff & ((int)data[nNext++]))
		    	      | (0x0000ffff & ((int)data[nNext++]<<8))
		    	      | (0x00ffffff & ((int)data[nNext++]<<16))
		    	      | (((int)data[nNext++]<<24));
		    	// Applies the affine transform x' = M11*x + M21*y + Dx, y' = M12*x + M22*y + Dy.
		    	// tx holds x' so the y line still uses the original x.
		    	float tx = M11*x + M21*y + Dx;
		    	y = M12*x + M22*y + Dy;
		    	x = tx;
		    	
		    	// Values above 32768 are folded to 65535 minus the value, so 65000 becomes 535.
		    	if(y>32768) y = 65535 - y;
		    	if(x>32768) x = 65535 - x;
		    			    	
		    	// Both axes are divided by the vertical scale computed from the header.
		    	x /= fYScale;
		    	y /= fYScale;
		    	thePath.moveTo(x, y);
		    }
		    break;
		    	  
		    case EMFRecord.EMR_MODIFYWORLDTRANSFORM: {
		    	  
		    	// Six floats rebuilt from their IEEE bit patterns. They replace the matrix and
		    	// offsets rather than combining with them, and the mode word is read only to reach
		    	// the record's end.
		    	M11 = Float.intBitsToFloat((0x000000ff & ((int)data[nNext++]))
				      				| (0x0000ffff & ((int)data[nNext++]<<8))
				      				| (0x00ffffff & ((int)data[nNext++]<<16))
				      				| (((int)data[nNext++]<<24)));
		    	  M12 = Float.intBitsToFloat((0x000000ff & ((int)data[nNext++]))
			      					| (0x0000ffff & ((int)data[nNext++]<<8))
			      					| (0x00ffffff & ((int)data[nNext++]<<16))
			      					| (((int)data[nNext++]<<24)));
		    	  M21 = Float.intBitsToFloat((0x000000ff & ((int)data[nNext++]))
				      					| (0x0000ffff & ((int)data[nNext++]<<8))
				      					| (0x00ffffff & ((int)data[nNext++]<<16))
				      					| (((int)data[nNext++]<<24)));
		    	  M22 = Float.intBitsToFloat((0x000000ff & ((int)data[nNext++]))
						      				| (0x0000ffff & ((int)data[nNext++]<<8))
						      				| (0x00ffffff & ((int)data[nNext++]<<16))
						      				| (((int)data[nNext++]<<24)));
		    	  Dx = Float.intBitsToFloat((0x000000ff & ((int)data[nNext++]))
							      			| (0x0000ffff & ((int)data[nNext++]<<8))
							      			| (0x00ffffff & ((int)data[nNext++]<<16))
							      			| (((int)data[nNext++]<<24)));
		    	  Dy = Float.intBitsToFloat((0x000000ff & ((int)data[nNext++]))
							      			| (0x0000ffff & ((int)data[nNext++]<<8))
							      			| (0x00ffffff & ((int)data[nNext++]<<16))
							      			| (((int)data[nNext++]<<24)));
		    	  
		    	  int Style = 0x000000ff & ((int)data[nNext++]) |
				              ((0x0000ffff & ((int)data[nNext++]<<8)) |
				              ((0x00ffffff & ((int)data[nNext++]<<16)) |
				              ((int)data[nNext++]<<24)));
		    	  
		    	  // Shifts the offsets so points become relative to the header bounds; Dx 100 with
		    	  // bounds.left 40 becomes 60.
		    	  Dx -= boundsRect.left;
		    	  Dy -= boundsRect.top;
		      }
		      break;
		    	  
		    case EMFRecord.EMR_CREATEBRUSHINDIRECT: {
		    	  
		    	  // Index and style are read only to advance; only the colour reaches the shared
		    	  // paint.
		    	  int brushIndex = (0x000000ff & ((int)data[nNext++]))
						| (0x0000ffff & ((int)data[nNext++]<<8))
						| (0x00ffffff & ((int)data[nNext++]<<16))
						| (((int)data[nNext++]<<24));
		    	  
		    	  int brushStyle = (0x000000ff & ((int)data[nNext++]))
		   	              | (0x0000ffff & ((int)data[nNext++]<<8))
		   	              | (0x00ffffff & ((int)data[nNext++]<<16))
		   	              | (((int)data[nNext++]<<24));
		    	  
		    	  // Alpha is fixed at ff and the bytes fill red, green and blue in order; all four
		    	  // colour bytes are consumed.
		    	  int color  = (0xff << 24)
		    	             | (0x00ff & (int)data[nNext++])<<16
		    	             | (0x00ff & (int)data[nNext++])<<8
		    	             | (0x00ff & (int)data[nNext++])
		    	             | (0x00ff & (int)data[nNext++]);
		    	  
		    	  Log.w("COLOR ["+recordNumber+"]: ", Integer.toHexString(color));
		    	  paint.setColor(color);
		    	  
		    	  // The hatch word is read to reach the end of the record.
		    	  int Style = 0x000000ff & ((int)data[nNext++]) |
				           ((0x0000ffff & ((int)data[nNext++]<<8)) |
				           ((0x00ffffff & ((int)data[nNext++]<<16)) |
				           ((int)data[nNext++]<<24)));
	    	  }
	    	  break;
	    	  
		    // Starts a fresh shared path; earlier figures are dropped unless FILLPATH already drew
		    // them.
		    case EMFRecord.EMR_BEGINPATH:
		    	thePath = new Path();
		    	thePath.reset();
		    	break;
		    
		    // Closes the current contour of the shared path; nothing is drawn until FILLPATH.
		    case EMFRecord.EMR_ENDPATH:
		    	thePath.close();
		    	break;
		    
		    // Moves to the first point of the last POLYBEZIERTO16 record; beginX and beginY stay
		    // 0,0 until such a record is seen.
		    case EMFRecord.EMR_CLOSEFIGURE:
		    	thePath.moveTo(beginX, beginY);
		    	break;
		    
		    // The bounds are read only to advance. The accumulated shared path is drawn with
		    // whatever colour the paint holds at that moment.
		    case EMFRecord.EMR_FILLPATH: {
		    	int left = (0x000000ff & ((int)data[nNext++]))
				      | (0x0000ffff & ((int)data[nNext++]<<8))
				      | (0x00ffffff & ((int)data[nNext++]<<16))
				      | (((int)data[nNext++]<<24));

		    	int top = (0x000000ff & ((int)data[nNext++]))
				      | (0x0000ffff & ((int)data[nNext++]<<8))
				      | (0x00ffffff & ((int)data[nNext++]<<16))
				      | (((int)data[nNext++]<<24));
		    	
		    	int right = (0x000000ff & ((int)data[nNext++]))
				      | (0x0000ffff & ((int)data[nNext++]<<8))
				      | (0x00ffffff & ((int)data[nNext++]<<16))
				      | (((int)data[nNext++]<<24));
		    	
		    	int bottom = (0x000000ff & ((int)data[nNext++]))
				      | (0x0000ffff & ((int)data[nNext++]<<8))
				      | (0x00ffffff & ((int)data[nNext++]<<16))
				      | (((int)data[nNext++]<<24));
		    	
		    	canvas.drawPath(thePath, paint);
		    }
		    break;
		    
		    case EMFRecord.EMR_COMMENT:
		    	nNext += nSize-8;
		    	break;
			      
			   // Falls through to POLYGON16, so Bezier control points are joined by straight
			   // segments.
			   case EMFRecord.EMR_POLYBEZIER16:
		    	  
			   case EMFRecord.EMR_POLYGON16: {
				  
				  // Bounds are read only to advance to the point count and the points.
				  int left = (0x000000ff & ((int)data[nNext++]))
				  		   | (0x0000ffff & ((int)data[nNext++]<<8))
				  		   | (0x00ffffff & ((int)data[nNext++]<<16))
				  		   | (((int)data[nNext++]<<24));
			  
				  int top = (0x000000ff & ((int)data[nNext++]))
				  		  | (0x0000ffff & ((int)data[nNext++]<<8))
				   		  | (0x00ffffff & ((int)data[nNext++]<<16))
				   		  | (((int)data[nNext++]<<24));
				  
				  int right = (0x000000ff & ((int)data[nNext++]))
					     		  | (0x0000ffff & ((int)data[nNext++]<<8))
					     		  | (0x00ffffff & ((int)data[nNext++]<<16))
					     		  | (((int)data[nNext++]<<24));
					  
				  int bottom = (0x000000ff & ((int)data[nNext++]))
						     | (0x0000ffff & ((int)data[nNext++]<<8))
						     | (0x00ffffff & ((int)data[nNext++]<<16))
						     | (((int)data[nNext++]<<24));
					 
				  int countPoints = (0x000000ff & ((int)data[nNext++]))
							      | (0x0000ffff & ((int)data[nNext++]<<8))
							      | (0x00ffffff & ((int)data[nNext++]<<16))
							      | (((int)data[nNext++]<<24));
	    	  
			      Path aPath = new Path();
			      aPath.reset();
	    	  
			      for(int i = 0; i<countPoints; i++) {				  				  
				     // Unsigned 16-bit decode: the 0xff00 mask keeps only bits 8-15, so bytes 10
				     // FF give 65296, which the fold below turns into 239 under the identity
				     // transform.
				     float x = (0x000000ff & ((int)data[nNext++]))
				           | (0x0000ff00 & ((int)data[nNext++]<<8));	    		 
				     float y = (0x000000ff & ((int)data[nNext++]))
				           | (0x0000ff00 & ((int)data[nNext++]<<8));
	    		
				     float tx = M11*x + M21*y + Dx;
				     y = M12*x + M22*y + Dy;
				     x = tx;
				     
				     if(y>32768) y = 65535 - y;
				     if(x>32768) x = 65535 - x;
				     
				     x /= fYScale;
				     y /= fYScale;
	    		
				     // The first point starts the figure and the rest extend it. The figure is
				     // left open and drawn at once with its own Path.
				     if(i==0)
					    aPath.moveTo(x, y);
				     else
					    aPath.lineTo(x, y);				    	
			      }
	    	  
				  canvas.drawPath(aPath, paint);
	    		  
			   }
			   break;		    	  	    	  
		    	  
			// Appends to the shared path instead of drawing, so the figure appears only when
			// FILLPATH runs.
			case EMFRecord.EMR_POLYBEZIERTO16: {
				int left = (0x000000ff & ((int)data[nNext++]))
						 | (0x0000ffff & ((int)data[nNext++]<<8))
						 | (0x00ffffff & ((int)data[nNext++]<<16))
						 | (((int)data[nNext++]<<24));
			  
				int top = (0x000000ff & ((int)data[nNext++]))
						| (0x0000ffff & ((int)data[nNext++]<<8))
						| (0x00ffffff & ((int)data[nNext++]<<16))
						| (((int)data[nNext++]<<24));
			  
				int right = (0x000000ff & ((int)data[nNext++]))
						   | (0x0000ffff & ((int)data[nNext++]<<8))
						   | (0x00ffffff & ((int)data[nNext++]<<16))
						   | (((int)data[nNext++]<<24));
				  
				int bottom = (0x000000ff & ((int)data[nNext++]))
						   | (0x0000ffff & ((int)data[nNext++]<<8))
						   | (0x00ffffff & ((int)data[nNext++]<<16))
						   | (((int)data[nNext++]<<24));
    	  
				int countPoints = (0x000000ff & ((int)data[nNext++]))
					            | (0x0000ffff & ((int)data[nNext++]<<8))
					            | (0x00ffffff & ((int)data[nNext++]<<16))
					            | (((int)data[nNext++]<<24));
    	  
				for(int i = 0; i<countPoints; i++) {
					float x = (0x000000ff & ((int)data[nNext++]))
				    	  | (0x0000ff00 & ((int)data[nNext++]<<8));
				    	
					float y = (0x000000ff & ((int)data[nNext++]))
						  | (0x0000ff00 & ((int)data[nNext++]<<8));
    		
					float tx = M11*x + M21*y + Dx;
					y = M12*x + M22*y + Dy;
					x = tx;
					
					if(y>32768) y = 65535 - y;
					if(x>32768) x = 65535 - x;
					
					x /= fYScale;
					y /= fYScale;
    		
					// The first point is stored for CLOSEFIGURE and moved to. Because there is no
					// else, lineTo on the next line also runs for it and adds a zero-length
					// segment.
					if(i==0) {
						beginX = x;
						beginY = y;
						thePath.moveTo(x, y);
					}
					thePath.lineTo(x, y);
				}
			}
			break;   
	    	  
			// Layout: bounds, polygon count, total point count, one 32-bit point count per
			// polygon, then all points as 16-bit pairs.
			case EMFRecord.EMR_POLYPOLYGON16: {
	    		  
				int left = (0x000000ff & ((int)data[nNext++]))
						 | (0x0000ffff & ((int)data[nNext++]<<8))
						 | (0x00ffffff & ((int)data[nNext++]<<16))
						 | (((int)data[nNext++]<<24));	  
			  
				int top = (0x000000ff & ((int)data[nNext++]))
						| (0x0000ffff & ((int)data[nNext++]<<8))
						| (0x00ffffff & ((int)data[nNext++]<<16))
						| (((int)data[nNext++]<<24));
			  
				int right = (0x000000ff & ((int)data[nNext++]))
		   				  | (0x0000ffff & ((int)data[nNext++]<<8))
		   				  | (0x00ffffff & ((int)data[nNext++]<<16))
		   				  | (((int)data[nNext++]<<24));
				  
				int bottom = (0x000000ff & ((int)data[nNext++]))
		   				   | (0x0000ffff & ((int)data[nNext++]<<8))
		   				   | (0x00ffffff & ((int)data[nNext++]<<16))
		   				   | (((int)data[nNext++]<<24));
	    	  
				int NumberOfPolygons = (0x000000ff & ((int)data[nNext++]))
					                 | (0x0000ffff & ((int)data[nNext++]<<8))
					                 | (0x00ffffff & ((int)data[nNext++]<<16))
					                 | (((int)data[nNext++]<<24));
	    	  
				int Count = (0x000000ff & ((int)data[nNext++]))
					      | (0x0000ffff & ((int)data[nNext++]<<8))
					      | (0x00ffffff & ((int)data[nNext++]<<16))
					      | (((int)data[nNext++]<<24));
    	  
				// Rejects a negative count or one whose count array would not fit in the remaining
				// bytes before the array is allocated; with 40 bytes left, at most 10 polygons
				// pass.
				if(NumberOfPolygons < 0 || NumberOfPolygons > (data.length - nNext) / 4)
					throw new Exception("BAD POLYGON COUNT");
				int PolygonPointCount[] = new int[NumberOfPolygons];
				// Reads by index and moves nNext by 4 in the loop header, leaving it on the first
				// point when done.
				for(int i=0; i<NumberOfPolygons; i++,nNext+=4) {
					PolygonPointCount[i] = (0x000000ff & (int)data[nNext])
										 | (0x0000ffff & (int)data[nNext+1]<<8)
										 | (0x00ffffff & (int)data[nNext+2]<<16)
										 | ((int)data[nNext+3]<<24);
				}
	    	  
				// All polygons go into one Path. Each starts with moveTo so they form separate
				// subpaths, and the Path is drawn once after the loop.
				Path aPath = new Path();
			    aPath.reset();
			    for(int j=0; j<NumberOfPolygons; j++) {
			    	for(int i=0; i<PolygonPointCount[j]; i++) {
					
    			    	float x = (0x000000ff & ((int)data[nNext++]))
    			    		  | (0x0000ff00 & ((int)data[nNext++]<<8));
						
    			    	float y = (0x000000ff & ((int)data[nNext++]))
    			    		  | (0x0000ff00 & ((int)data[nNext++]<<8));
			        
					    float tx = M11*x + M21*y + Dx;
					    y = M12*x + M22*y + Dy;
					    x = tx;
					
			     	    if(y>32768) y = 65535 - y;
					    if(x>32768) x = 65535 - x;
					
					    x /= fYScale;
					    y /= fYScale;
			        
		        	    if(i==0)
		        		    aPath.moveTo(x, y);
		    			else
		    				aPath.lineTo(x, y);
		    		
	    		    }
			    }
			    canvas.drawPath(aPath, paint);
	    		  
			  }
	    	  
			  break;
	    	  
			// Unknown or ignored records are skipped whole using their size.
			default:
				nNext += nSize - 8;
				break;
	    	}
	    	
	    	// Reads the next record's type; the loop condition ends the drawing when it is
	    	// EMR_EOF.
	    	recordType = (0x000000ff & ((int)data[nNext++]))
       		           | (0x0000ffff & ((int)data[nNext++]<<8))
       		           | (0x00ffffff & ((int)data[nNext++]<<16))
       		           | (((int)data[nNext++]<<24));
	    			    	
	    	
	    	// Used only in the brush colour log.
	    	recordNumber++;
	    	    			    	
	    }
	  }
	  
	  /**
	   * Replays WMF records onto a button bitmap. It expects a 22-byte header starting with a
	   * fixed signature, followed by the standard header, which is skipped. Each record is a
	   * 32-bit size in 16-bit words, a 16-bit function number and parameters, with points stored
	   * as y before x. Pen and brush records write the same paint, so the later one decides how
	   * following shapes are drawn. Text uses its own paint.
	   */
	  private void drawWMF(Canvas canvas, int width, int height, byte[] data) 
	  throws Exception {
		  int nNext = 0;
		  float M11 = 1.0f; 
		  float M12 = 0.0f;
		  float M21 = 0.0f;
		  float M22 = 1.0f;	  
		  float Dx = 0.0f;
		  float Dy = 0.0f;
		  Paint paint = new Paint();
		  Paint textPaint = new Paint();
		  Path thePath;

		  int recordNumber = 0;
		  
		  thePath = new Path();
		  thePath.reset();
		  
		  // BEGIN HEADER
		  int nSignature = (0x000000ff & ((int)data[nNext++]))
		                 | (0x0000ffff & ((int)data[nNext++]<<8))
		                 | (0x00ffffff & ((int)data[nNext++]<<16))
		                 | (((int)data[nNext++]<<24));
	  
		  // Any other first four bytes throw; makeBitmap catches this per button, so that button
		  // is skipped.
		  if(nSignature != 0x9AC6CDD7)
			  throw new Exception("IS NOT WMF");
	  
		  // Unsigned 16-bit fields: the mask keeps bits 8-15 of the shifted byte, so bytes 00 01
		  // give 256.
		  int Handle = (0x000000ff & ((int)data[nNext++]))
		   		     | (0x0000ffff & ((int)data[nNext++]<<8));
	  
		  int BoundsLeft = (0x000000ff & ((int)data[nNext++]))
				         | (0x0000ffff & ((int)data[nNext++]<<8));
	  
		  int BoundsTop = (0x000000ff & ((int)data[nNext++]))
				        | (0x0000ffff & ((int)data[nNext++]<<8));
	  
		  int BoundsRight = (0x000000ff & ((int)data[nNext++]))
		   		          | (0x0000ffff & ((int)data[nNext++]<<8));
	  
		  int BoundsBottom = (0x000000ff & ((int)data[nNext++]))
		   	    	         | (0x0000ffff & ((int)data[nNext++]<<8));
	  
		  Rect boundsRect = new Rect(BoundsLeft,
		 		   	                 BoundsTop, 
		 		   	                 BoundsRight, 
		 		   	                 BoundsBottom);

		  // the vertical scale is applied to both axes
		  float fXScale = (float)boundsRect.width() / (float)width;
		  // Bounds height over button height; SETWINDOWEXT can replace it later.
		  float fYScale = (float)boundsRect.height() / (float)height;
	  
		  int Inch = (0x000000ff & ((int)data[nNext++]))
		   		   | (0x0000ffff & ((int)data[nNext++]<<8));
	  
		  int Reserved = (0x000000ff & ((int)data[nNext++]))
				       | (0x0000ffff & ((int)data[nNext++]<<8))
				       | (0x00ffffff & ((int)data[nNext++]<<16))
				       | (((int)data[nNext++]<<24));
	  
		  int Checksum = (0x000000ff & ((int)data[nNext++]))
				       | (0x0000ffff & ((int)data[nNext++]<<8));
	  
		  // The header read above is 4+2+8+2+4+2 = 22 bytes, so the first record starts at offset
		  // 40.
		  nNext += 18; // skip the standard WMF header
		  // END HEADER
	  
		  int nRecordSize = (0x000000ff & ((int)data[nNext++]))
		   		          | (0x0000ffff & ((int)data[nNext++]<<8))
		   		          | (0x00ffffff & ((int)data[nNext++]<<16))
		   		          | (((int)data[nNext++]<<24));
	  
		  // The function number follows the size; together they are the 6 bytes every case has
		  // already consumed.
		  int sFunc = (0x000000ff & ((int)data[nNext++]))
		   		    | (0x0000ffff & ((int)data[nNext++]<<8));
	  
		  while(sFunc != WMFRecord.META_EOF) {
		    	  
			  switch(sFunc) {
				  
				  case WMFRecord.META_EOF:
				  canvas.drawPath(thePath, paint);
				  break;
			  
				  case WMFRecord.META_SETTEXTCOLOR: {
					  // Same byte order as the EMF background colour, with alpha forced to ff. It
					  // affects only textPaint, used by EXTTEXTOUT.
					  int color = (0x000000ff & ((int)data[nNext++]))<<16
					  			| (0x000000ff & ((int)data[nNext++]))<<8
					  			| (0x000000ff & ((int)data[nNext++]))
					  			| (((int)data[nNext++]<<24));
					  color |= (0xff << 24);
					  textPaint.setColor(color);
				  }
				  break;
		    	  
			  // Read only to advance past the two values; the origin is not applied.
			  case WMFRecord.META_SETWINDOWORG: {
			      int windowOrgY = (0x000000ff & ((int)data[nNext++]))
								 | (0x0000ff00 & ((int)data[nNext++]<<8));
			      int windowOrgX = (0x000000ff & ((int)data[nNext++]))
								 | (0x0000ff00 & ((int)data[nNext++]<<8));
			  }
			  break;  
			  
			  // Replaces the scale with the window y-extent over the bitmap height; an extent of
			  // 1000 on a 50-pixel button gives 20, so y 400 draws at 20.
			  case WMFRecord.META_SETWINDOWEXT: {
				  int windowExtY = (0x000000ff & ((int)data[nNext++]))
				   				 | (0x0000ffff & ((int)data[nNext++]<<8));
				  int windowExtX = (0x000000ff & ((int)data[nNext++]))
				   				 | (0x0000ffff & ((int)data[nNext++]<<8));
				  
				  fYScale = (float)windowExtY / (float)height;
			  }
			  break;  		    	  
		    	  
			// Draws from the current point to the new one straight away, then resets the path and
			// moves it to this point. The next LINETO continues from here without drawing earlier
			// segments again.
			case WMFRecord.META_LINETO: {
		        float y = (0x000000ff & ((int)data[nNext++]))
				      | (0x0000ff00 & ((int)data[nNext++]<<8));
		    	
		    	float x = (0x000000ff & ((int)data[nNext++]))
				      | (0x0000ff00 & ((int)data[nNext++]<<8));
			    
			    x /= fYScale;
			    y /= fYScale;
			    
	    	    thePath.lineTo(x, y);
	    	    canvas.drawPath(thePath, paint);
	    	    thePath.reset();
	    	    thePath.moveTo(x, y);
			      }
			      break;
			      
			  // Only sets the current point of the shared path for the next LINETO.
			  case WMFRecord.META_MOVETO: {
			     float y = (0x000000ff & ((int)data[nNext++]))
						   | (0x0000ff00 & ((int)data[nNext++]<<8));
						  
			     float x = (0x000000ff & ((int)data[nNext++]))
						   | (0x0000ff00 & ((int)data[nNext++]<<8));
				
				 x /= fYScale;
			     y /= fYScale;
			     
				 thePath.moveTo(x,y);
			  }
			  break;
	    	  
		    // The style is read but not applied. The width is divided by the scale and truncated,
		    // so 40 at scale 20 gives 2, and later shapes are drawn as outlines.
		    case WMFRecord.META_CREATEPENINDIRECT: {
		    	 int penStyle = (0x000000ff & ((int)data[nNext++]))
		    			| (0x0000ffff & ((int)data[nNext++]<<8));
		    	 int penWidth = (int)(((0x000000ff & ((int)data[nNext++]))
				   	 		| (0x0000ffff & ((int)data[nNext++]<<8))) / fYScale);
		    	 nNext += 2; // unused second value of the pen width
		    	 int color = (0x000000ff & ((int)data[nNext++]))<<16
		  	 	  | (0x000000ff & ((int)data[nNext++]))<<8
		  	 	  | (0x000000ff & ((int)data[nNext++]))
		  	 	  | (((int)data[nNext++]<<24));
		    	 color |= 0xff000000;
		    	 paint.setColor(color);
		    	 paint.setStrokeWidth(penWidth);
		    	 paint.setStyle(Paint.Style.STROKE);
		      }
		      break;
		    	  
		    // Sets a fill with this colour and zero stroke width. The style and hatch words s1 and
		    // s3 are read only to advance.
		    case WMFRecord.META_CREATEBRUSHINDIRECT: {
				  int s1 = (0x000000ff & ((int)data[nNext++]))
		  	 	  		 | (0x0000ffff & ((int)data[nNext++]<<8));
				  int color = (0x00ff & (int)data[nNext++])<<16
				  		  | (0x00ff & (int)data[nNext++])<<8
				  		  | (0x00ff & (int)data[nNext++])
				  		  | ((int)data[nNext++]<<24)
				  		  | 0xff000000;
				  paint.setColor(color);
				  int s3 = (0x000000ff & ((int)data[nNext++]))
				  		 | (0x0000ffff & ((int)data[nNext++]<<8));
				  paint.setStrokeWidth(0.0f);
				  paint.setStyle(Paint.Style.FILL);
			      }
			      break;
			      
			// Both functions build the same open path, one Path per record, drawn with the paint's
			// current style.
			case WMFRecord.META_POLYGON:
			case WMFRecord.META_POLYLINE: {
				int Count = (0x000000ff & ((int)data[nNext++]))
				  		  | (0x0000ff00 & ((int)data[nNext++]<<8));
	        
				float x = 0, y = 0;
				
				Path aPath = new Path();
				aPath.reset();
				for(int i=0; i<Count; i++) {
	    		    	x = (0x000000ff & ((int)data[nNext++]))
	    			    		      | (0x0000ff00 & ((int)data[nNext++]<<8));
	    		    	y = (0x000000ff & ((int)data[nNext++]))
						      		  | (0x0000ff00 & ((int)data[nNext++]<<8));
	        		
					    // The matrix is never changed in this method, so it stays the identity,
					    // and the int casts leave whole-number coordinates as they are.
					    float tx = (int)(M11*x + M21*y + Dx);
		        	    y = (int)(M12*x + M22*y + Dy);
		        	    x = tx;
					
				     	if(y>32768) y = 65535 - y;
				    	if(x>32768) x = 65535 - x;
		        		
		        		x /= fYScale;
		        		y /= fYScale;		        		
				        
		        		if(i==0)
		        			aPath.moveTo(x, y);
		    			else 
		    				aPath.lineTo(x,y);
	    		}
	    			    		
	    		canvas.drawPath(aPath, paint);
	    		    			    		
	    		break;
	    	}
		    	
		    // Parameters come in reverse order: bottom, right, top, left. The compound division
		    // narrows back to int and truncates, so top 45 at scale 20 becomes 2.
		    case WMFRecord.META_RECTANGLE: {
		    	  
		    	  int bottom = (0x000000ff & ((int)data[nNext++]))
						     | (0x0000ff00 & ((int)data[nNext++]<<8));
					  
		    	  int right = (0x000000ff & ((int)data[nNext++]))
						     | (0x0000ff00 & ((int)data[nNext++]<<8));
					  
		    	  int top = (0x000000ff & ((int)data[nNext++]))
						   | (0x0000ff00 & ((int)data[nNext++]<<8));
					  
		    	  int left = (0x000000ff & ((int)data[nNext++]))
							 | (0x0000ff00 & ((int)data[nNext++]<<8));
					  
		    	  top /= fYScale;
		    	  left /= fYScale;
		    	  bottom /= fYScale;
		    	  right /= fYScale;
		    	  
		    	  canvas.drawRect(left, top, right, bottom, paint);
		      }			  
		      break;
	    	 
			  // Polygon count, then one 16-bit point count per polygon, then the points. All
			  // polygons share one Path, each starting with moveTo.
			  case WMFRecord.META_POLYPOLYGON: {
				  int NumberOfPolygons = (0x000000ff & ((int)data[nNext++]))
									   | (0x0000ff00 & ((int)data[nNext++]<<8));
		    	  int PolygonPointCount[] = new int[NumberOfPolygons];
		    	  for(int i=0; i<NumberOfPolygons; i++) {
		    		  PolygonPointCount[i] = (0x000000ff & ((int)data[nNext++]))
		    		  					   | (0x0000ff00 & ((int)data[nNext++]<<8));
		    	  }
		    	  
				  Path aPath = new Path();
				  aPath.reset();
				  for(int i=0; i<PolygonPointCount.length; i++) {
			    	  for(int j=0; j<PolygonPointCount[i]; j++) {
		    			    	float x = (0x000000ff & ((int)data[nNext++]))
		    			    		  | (0x0000ff00 & ((int)data[nNext++]<<8));
		    			    	float y = (0x000000ff & ((int)data[nNext++]))
		    			    		  | (0x0000ff00 & ((int)data[nNext++]<<8));
					    
							    float tx = (int)(M11*x + M21*y + Dx);
							    y = (int)(M12*x + M22*y + Dy);
							    x = tx;
							
					     	    if(y>32768) y = 65535 - y;
							    if(x>32768) x = 65535 - x;
							    
							    x /= fYScale;
							    y /= fYScale;
					    
				        	    if(j==0)
				        		    aPath.moveTo(x, y);
				    			else
				    				aPath.lineTo(x, y);
			    	  }
			      }
			      canvas.drawPath(aPath, paint);
			  }
    		  break;
	    	  
			  case WMFRecord.META_EXTTEXTOUT: {
				  // nNext is 6 bytes past the record start and the size is in 16-bit words, so a
				  // size of 12 puts recordEnd 24 bytes after the start.
				  int recordEnd = nNext - 6 + nRecordSize * 2;
			  
				  float y = (0x000000ff & ((int)data[nNext++]))
							| (0x0000ff00 & ((int)data[nNext++]<<8));
			      float x = (0x000000ff & ((int)data[nNext++]))
							| (0x0000ff00 & ((int)data[nNext++]<<8));
				  
				  x /= fYScale;
				  y /= fYScale;
				  
			      int numberOfBytesString = (0x000000ff & ((int)data[nNext++]))
										  | (0x0000ffff & ((int)data[nNext++]<<8));
			      int part1 = (0x000000ff & ((int)data[nNext++]))
				  		 	| (0x0000ffff & ((int)data[nNext++]<<8));
				  // ETO_OPAQUE or ETO_CLIPPED: a rectangle comes before the string
				  if ((part1 & 0x0006) != 0) nNext += 8;
				  // Each byte becomes one char in the range 0-255, so the string is read one byte
				  // per character.
				  char sval = 0;
				  String s = "";
				  for(int i=0; i<numberOfBytesString; i++)
				  {
					 sval = (char)(0x000000ff & ((int)data[nNext++]));
				     s = s + sval;
				  }
				  
				  canvas.drawText(s, x, y, textPaint);
				  // Jumps to the computed end, past any padding or spacing values after the
				  // string.
				  nNext = recordEnd;
			  }
			  break; // end case

	    	  default:
				  // Three words (6 bytes) of the record are already consumed, so a size of 5 skips
				  // 4 more bytes.
				  nNext += (nRecordSize-3)*2;
				  // After more than 5000 records, the next unhandled record stops drawing this
				  // button with an exception.
				  if(recordNumber>5000)
					  throw new Exception("NOT GOOD");
			  }
			  
			  // Reads the next record's size and function for the loop test and for the case that
			  // follows.
			  nRecordSize = ((int)(0x000000ff & ((int)data[nNext++]))
	    		           | (0x0000ffff & ((int)data[nNext++]<<8))
	    		           | (0x00ffffff & ((int)data[nNext++]<<16))
	    		           | (((int)data[nNext++]<<24)));

			  sFunc = (0x000000ff & ((int)data[nNext++]))
	   		        | (0x0000ffff & ((int)data[nNext++]<<8));

			  recordNumber++;
	    		
	    }			    	
	  }
	  
	  /**
	   * Needs populate to have set the rectangles, picture id and buttons. A failure in the screen
	   * picture reaches the caller, but a failing button is only logged so the rest are still
	   * drawn.
	   */
	  private void makeBitmap() 
	  throws Exception {
		  int width = mDeviceRect.width();
		  int height = mDeviceRect.height();
		  mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		  Canvas canvas = new Canvas(mBitmap);
		  RLDEntry entry = this.getEntry(mScreenWMFID);
		  byte[] data = entry.getData();
		  this.drawEMF(canvas, width, height, data);
		  // Paint for the button labels, separate from the paints inside the drawing methods.
		  Paint paint = new Paint();
		  paint.setColor(Color.BLACK);
		  paint.setAntiAlias(true);
		  paint.setTextSize(22.0f);
		  
		  for(int a=0; a<mNumberOfButtons; a++) {
			  DeviceButtonDesc desc = mButtons.get(a);
		  
			  // Finds the button's picture by the id its descriptor reports; each button gets a
			  // bitmap the size of its rectangle.
			  entry = this.getEntry(desc.getID());
			  width = desc.m_Rect.width();
			  height = desc.m_Rect.height();
			  Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		      Canvas buttonCanvas = new Canvas(bitmap);
		      
		      try {
		    	  // After the picture, the label is centred horizontally with measureText, and its
		    	  // baseline is set at (22+height)/2 in integer math; a 60-pixel button puts it at
		    	  // 41.
		    	  this.drawWMF(buttonCanvas, width, height, entry.getData());
		      
	    	  // Write text
		      buttonCanvas.drawText(new String(desc.m_Text), (width-paint.measureText(new String(desc.m_Text)))/2.0f, (22+height)/2, paint); 
		      // Runs only if drawing the picture and the label succeeded, so a failed button
		      // leaves its area of the main bitmap as drawn by the screen picture.
		      canvas.drawBitmap(bitmap, desc.m_Rect.left, desc.m_Rect.top, null);

		      } catch(Exception e) {
		    	  // Logs the descriptor's key code so the failing button can be identified.
		    	  Log.e("FAIL","to draw " + (int)desc.m_VKeyCode);
		    	  Log.e("EXCEPT", "" + e);
		      }
		  }
	  }

	  public int getDeviceWidth() { return mDeviceRect.width(); }
	  public int getDeviceHeight() { return mDeviceRect.height(); }
	  /**
	   * Left and top of the display rectangle read from SCRN.
	   */
	  public int getScreenOffsetX() { return mDisplayRect.left; }
	  public int getScreenOffsetY() { return mDisplayRect.top; }
	  /**
	   * Returns the list this reader holds, so changes made by a caller are seen by makeBitmap.
	   */
	  public ArrayList<DeviceButtonDesc> getDeviceButtonDescArray() { return mButtons; } 
	  /**
	   * After dispose the whole picture is rendered again, so this can throw just as the
	   * constructor can.
	   */
	  public Bitmap getBitmap() throws Exception {
		  if(mBitmap == null)
			  this.makeBitmap();
		  return mBitmap; 
	  }
}
