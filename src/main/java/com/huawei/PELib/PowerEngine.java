/*
 * Wraps a native playback engine, loaded from a shared library, behind a media-player style Java
 * API that allows one live instance at a time. create() waits until any earlier instance is
 * released, then builds the engine and stores the URL, buffer time and views in static fields.
 * setRenderParam() must choose the render type, pixel format and surface before start() is
 * accepted. The public calls issue native commands, and the native side answers later through the
 * static PEChangeEventFunc, which moves the shared mCurrentStatus and drives auto-play, buffering
 * notices and seek completion. Flags such as bClosing, bSeeking, bPausing and SEEK_Play_Flag tie
 * each request to the event that finishes it.
 */
package com.huawei.PELib;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.util.Xml;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Registered as the SurfaceHolder callback in setRenderParam, so surface size changes and
 * destruction reach the same instance that owns the native session.
 */
public class PowerEngine implements SurfaceHolder.Callback
{
	/**
	 * The single live instance. create() polls until this is null, release() clears it after
	 * PERelease succeeds, and the static event handler reaches instance state through it.
	 */
	private static volatile PowerEngine mPowerEngine = null;	
	private OnErrorListener mOnErrorListener = null;
	private OnCompletionListener mOnCompletionListener = null;
	private OnBufferingUpdateListener mOnBufferingUpdateListener = null;
	private OnPlayTimeListener mOnPlayTimeListener = null;
	
	private PEParams m_pParams = null;
	
    public static final int Status_Idle      = 1;
    public static final int Status_Prepared  = 2;
    public static final int Status_Buffering = 3;
    public static final int Status_Started   = 4;
    public static final int Status_Stoped    = 5;
    public static final int Status_Paused    = 6;
    public static final int Status_End       = 7;
    public static final int Status_Error     = 8;    
    /**
     * Sentinel outside the real status range, held from the start of create() until the new
     * instance is ready and the status becomes Status_Idle.
     */
    public static final int Status_Guard     = 32767;
	/**
	 * Written both by the public methods and by PEChangeEventFunc, and read by polling loops in
	 * stop() and surfaceDestroyed(), hence volatile.
	 */
	private static volatile int mCurrentStatus = Status_Guard;
	
	public static final int PE_ERROR_OPEN_FAILED           = 1;
	public static final int PE_ERROR_UNSUPPORT_FORMAT      = 2;
	public static final int PE_ERROR_TRANSMISSION_ERROR    = 3;
	public static final int PE_ERROR_TRANSMISSION_TIMEOUT  = 4;
	public static final int PE_ERROR_SEEK_FAILED           = 5;
	/**
	 * Passed as the second argument of OnErrorListener.onError; PE_ERROR_INVOKE_ERROR reports a
	 * call made in the wrong status or a render parameter that cannot be mapped.
	 */
	public static final int PE_ERROR_INVOKE_ERROR          = 15;
	
    private boolean bAutoPlay = true;
    private boolean bBufferReady = false;
    private boolean bOverLaySuspend = false;
    private boolean bRelease = false;
    /**
     * stop() polls this while the CLOSE_OK handler (event 23) clears it, so the write must be
     * visible across threads.
     */
    private volatile boolean bClosing = false;
    private boolean bSeeking = false;
    private boolean bPausing = false;
    private boolean bPlaying = false;
    private boolean bStarting = false;
	/**
	 * The two bits of SEEK_Play_Flag. seekTo() sets the flag to 0, PLAYBACK_STOP (event 14) ORs in
	 * bit 1, and SEEK_OK (event 18) ORs in bit 2. Auto-play and end-of-buffer play go ahead only
	 * when the flag equals SEEK_Ready_To_Play (3), so both events must have arrived after a seek,
	 * in either order.
	 */
	private final int SEEK_PlaybackStop_Event_Flag = 0x00000001;
	private final int SEEK_SeekOK_Event_Flag = 0x00000002;
	private final int SEEK_Ready_To_Play = (0x00000000 | SEEK_PlaybackStop_Event_Flag | SEEK_SeekOK_Event_Flag);
	private int SEEK_Play_Flag = SEEK_Ready_To_Play;
	/**
	 * Set by END_OF_BUFFER (event 21) and cleared by reset() or by a seek backwards. While set,
	 * the stop and seek-OK handlers start playback as soon as both seek bits are present, because
	 * no further buffering progress will arrive.
	 */
	private boolean bEndOfBuf = false;
	/**
	 * bResumeSetConfig is raised by resume() for overlay rendering and consumed by the
	 * SETCONFIG_OK handler. bResumeStart records a start() that arrived meanwhile, so that handler
	 * calls PEPlay.
	 */
	private boolean bResumeSetConfig = false;
	private boolean bResumeStart = false;
	
	private static final String TAG = "PowerEngine";
	   
    /**
     * Static so the static event handler can read them: mUrl is opened on SETCONFIG_OK, and
     * mBufferTime is the target used to turn buffered milliseconds into a percentage.
     */
    private static String  mUrl = null;
    private static byte    mApn = 0;
    private static int     mBufferTime = 0;
    private static SurfaceHolder mHolder = null;
    private int mBuffering = 0;
    private int mBufferingPercent = 0;
    private int mPlayingTime = 0;
    private boolean mbSetScreenOn = false;
    /**
     * -1 means no start position. start() from Idle stores a millisecond position here, the first
     * buffering event seeks to it, and SEEK_OK resets it to -1.
     */
    private int mBreakpoint = -1;
	private boolean bSuspend = false;
	/**
	 * Serialises the release worker thread against surfaceDestroyed(), so a surface teardown
	 * cannot suspend the engine while it is being released.
	 */
	private Object lock = new Object();
	
	// value of RenderType
	private static final int RENDER_TYPE_OVERLAY     = 0;
	private static final int RENDER_TYPE_OPENGLES    = 1;
	private static final int RENDER_TYPE_POSTBUFFER  = 2;
	private static final int RENDER_TYPE_CANVAS      = 3;
	/**
	 * Stored in the video config when the render type name is not in mRenderTypeMap, just before
	 * setRenderParam reports an error.
	 */
	private static final int RENDER_TYPE_UNKNOWN     = 0xFFFF;	
	
	// value of ColorSpace
	private static final int PE_COLOR_UYVY = 0x3001;
	private static final int PE_COLOR_VYUY = 0x3002;
	private static final int PE_COLOR_YUYV = 0x3003;
	private static final int PE_COLOR_YVYU = 0x3004;
	private static final int PE_COLOR_IYUV = 0x3005;
	private static final int PE_COLOR_SEMIYUV = 0x3006;
	
	private static final int PE_COLOR_BGRX = 0x3101;
	private static final int PE_COLOR_RGBX = 0x3102;
	private static final int PE_COLOR_RGB24 = 0x3103;
	private static final int PE_COLOR_RGB565 = 0x3104;
	private static final int PE_COLOR_RGB555 = 0x3105;
	
    /**
     * Stored in the video config when the pixel format name is not in mColorSpaceMap.
     */
    private static final int PE_COLOR_UNKNOWN = 0x3FFF;
	
	//value of Overlay Format
	private static final int OVERLAY_FORMAT_CbYCrY_420_I               = 0x00000017;
	private static final int OVERLAY_FORMAT_YCbYCr_422_I_NDK_GE8_HTC   = 0x00000019;
	private static final int OVERLAY_FORMAT_DEFAULT                    = 0x00000063;
	
	private static final int OVERLAY_FORMAT_UNKNOWN                    = 0xFFFF;
	
	/**
	 * Guards InitOpenGLES so this instance sets the EGL config and renderer on the GL view at most
	 * once; GLSurfaceView accepts setRenderer only once.
	 */
	private boolean mbGLInited = false;
    
	// RenderView
	private static SurfaceView mView = null;
	private static GLSurfaceView mGLView = null;
	private static PECanvasVideoRenderer mCanvas = null;
    
	
	/**
	 * The GL view is put in RENDERMODE_WHEN_DIRTY by InitOpenGLES, so each frame is drawn only
	 * after a call here; this does nothing before a GL view has been given to create().
	 */
	public static void requestRender() {
		if (null != mGLView) {
			mGLView.requestRender();
		}		
	}
	
	/**
	 * Draws through the canvas renderer, and does nothing unless setRenderParam has chosen the
	 * CANVAS render type and a SurfaceView was available.
	 */
	public static void renderCanvas() {
		if (null != mCanvas) {
			mCanvas.Render();
		}		
	}
	
	/**
	 * Name-to-code tables filled once in the constructor and read by setRenderParam; the lookups
	 * are case-sensitive, unlike the name comparisons in setRenderParam.
	 */
	private HashMap<String, Integer> mRenderTypeMap = new HashMap<String, Integer>();
	private HashMap<String, Integer> mColorSpaceMap = new HashMap<String, Integer>();
	private HashMap<String, Integer> mOverlayFormatMap = new HashMap<String, Integer>();
	/**
	 * Set only at the end of a setRenderParam call that gets past every check; start() returns
	 * false until then.
	 */
	private boolean bRenderParaSet = false;
	
	/**
	 * Loads the native library, builds the name tables, and picks the native timer sleep from the
	 * device user agent. The system library directory is tried only when the file under the
	 * package path is missing; a file that exists but fails to load is logged and not retried
	 * elsewhere.
	 */
	private PowerEngine(String apkPackagePath) {
		//load libPELib.so with absolute path
		String libPath = apkPackagePath + "/lib/libPELib.so";
		if (true == (new File(libPath)).exists()) {
			try {
				Log.i(TAG, "try to load libPELib.so from " + libPath);
				System.load(libPath);
			} catch (UnsatisfiedLinkError e) {
				Log.e(TAG, "there is no libPELib.so in " + libPath);
			}
		} else {
			libPath = "/system/lib/libPELib.so";
			Log.w(TAG, "load libPELib.so faild, and try system/lib");
			if (true == (new File(libPath)).exists()) {
				try {
					Log.i(TAG, "try to load libPELib.so from system/lib");
					System.load(libPath);
				} catch (UnsatisfiedLinkError e) {
					Log.e(TAG, "libPELib.so not found");
				}
			} else {
				Log.e(TAG, "no libPELib.so");
			}
		}
		
		// Created before any native call so PEInit and later config calls have a parameter object
		// to work with.
		m_pParams = new PEParams();
		
        mRenderTypeMap.put("OVERLAY",     Integer.valueOf(RENDER_TYPE_OVERLAY));
        mRenderTypeMap.put("OPENGLES",    Integer.valueOf(RENDER_TYPE_OPENGLES));
        mRenderTypeMap.put("POSTBUFFER",  Integer.valueOf(RENDER_TYPE_POSTBUFFER));
        mRenderTypeMap.put("CANVAS",      Integer.valueOf(RENDER_TYPE_CANVAS));
        
        mColorSpaceMap.put("UYVY",        Integer.valueOf(PE_COLOR_UYVY));
        mColorSpaceMap.put("VYUY",        Integer.valueOf(PE_COLOR_VYUY));
        mColorSpaceMap.put("YUYV",        Integer.valueOf(PE_COLOR_YUYV));
        mColorSpaceMap.put("YVYU",        Integer.valueOf(PE_COLOR_YVYU));
        mColorSpaceMap.put("IYUV",        Integer.valueOf(PE_COLOR_IYUV));
        mColorSpaceMap.put("SEMIYUV",     Integer.valueOf(PE_COLOR_SEMIYUV));
        mColorSpaceMap.put("BGRX",        Integer.valueOf(PE_COLOR_BGRX));
        mColorSpaceMap.put("RGBX",        Integer.valueOf(PE_COLOR_RGBX));
        mColorSpaceMap.put("RGB24",       Integer.valueOf(PE_COLOR_RGB24));
        mColorSpaceMap.put("RGB565",      Integer.valueOf(PE_COLOR_RGB565));
        mColorSpaceMap.put("RGB555",      Integer.valueOf(PE_COLOR_RGB555));
        
        mOverlayFormatMap.put("OVERLAY_FORMAT_YCbCr_420_SP",                Integer.valueOf(OVERLAY_FORMAT_DEFAULT));
        mOverlayFormatMap.put("OVERLAY_FORMAT_YCbYCr_422_I",                Integer.valueOf(OVERLAY_FORMAT_DEFAULT));
        mOverlayFormatMap.put("OVERLAY_FORMAT_CbYCrY_420_I",                Integer.valueOf(OVERLAY_FORMAT_CbYCrY_420_I));
        mOverlayFormatMap.put("OVERLAY_FORMAT_YCbYCr_422_I_NDK_GE8_HTC",    Integer.valueOf(OVERLAY_FORMAT_YCbYCr_422_I_NDK_GE8_HTC));   
        
        String user_agent = getUserAgent();
        Log.d(TAG, "User Agent is " + user_agent);
        int timerSleep = 100;
        
        // Without a user agent the default sleep of 100 is sent; returning early is harmless
        // because the name tables are already filled.
        if (null == user_agent) {
        	Log.d(TAG, "Pase UserAgent failed");
        	m_pParams.setTimerSleep(timerSleep); 
        	Log.d(TAG, "Timer set to " + timerSleep);
        	return;
        }
        
        // Matching is by substring. A user agent in this list gives 0, one in the next list gives
        // 1, and anything else keeps 100. For example, a string containing "HS-E3_CMCC" sets 0.
        if (user_agent.contains("ZTE-TU900_CMCC") 
        		|| user_agent.contains("Philips-T910_TD")
        		|| user_agent.contains("Lenovo_O3_TD")
        		|| user_agent.contains("LG_GT910s_TD")
        		|| user_agent.contains("Dell_Mini3v_TD")
        		|| user_agent.contains("EZ399_TD")
        		|| user_agent.contains("Lenovo_O1plus_TD")
        		|| user_agent.contains("LG GW880_CMCC")
        		|| user_agent.contains("LG_GD888_TD")
        		|| user_agent.contains("HS-T85_TD")
        		|| user_agent.contains("IAC-T910_CMCC_TD")
        		|| user_agent.contains("ACER-T500_CMCC_TD")
        		|| user_agent.contains("TCL_U899_CMCC_TD")
        		|| user_agent.contains("CoolPad8900_CMCC_TD")
        		|| user_agent.contains("HS-E3_CMCC")) {
        	timerSleep = 0;
        } else if (user_agent.contains("MOT-MT710_CMCC")
        	|| user_agent.contains("MOT-MT720_TD")) {
        	timerSleep = 1;
        }
    	m_pParams.setTimerSleep(timerSleep); 
    	Log.d(TAG, "Timer set to " + timerSleep);
	}
	
    /**
     * Blocks until any earlier instance is gone, clears the shared statics, builds and initialises
     * the engine, and only then publishes it and moves to Status_Idle. A bufferTime of 0 makes
     * every buffering event count as 100 percent.
     */
    public static PowerEngine create(String url, String apkPackagePath, 
    		byte apn, int bufferTime, String ifName, SurfaceView view, GLSurfaceView glView)
    {
        Log.d(TAG, "Call create() bufferTime=" + bufferTime + " ifName=" + ifName);
        
        // Polls every 50 ms until the previous instance's release thread has set mPowerEngine to
        // null. An interrupt is printed and the loop goes on.
        while (mPowerEngine != null) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    	
		Log.d(TAG, "mPowerEngine == null");    
		// Clears the static session values so none from the previous session survive; the new
		// values are set only after PEInit.
		mCurrentStatus = Status_Guard;
	
		mUrl = null;
		mApn = 0;
		mBufferTime = 0;
		mHolder = null;
		
		PowerEngine pe = new PowerEngine(apkPackagePath);
        if (pe == null) {
            Log.e(TAG, "alloc mem failed for PowerEngine");
            return null;
        }
        
        // A null view keeps whatever view an earlier create() stored, because these fields are
        // static.
        if (view != null) {
        	mView = view;
        }
        if (glView != null) {
        	mGLView = glView;
        }
        
        // reset() puts the seek and buffering flags in their ready state before native init, and
        // the instance becomes visible in mPowerEngine only after PEInit.
        pe.reset();
        pe.PEInit();
        Log.d(TAG, "Call PEInit()");        
        mPowerEngine = pe;
        
        if (url != null) {
            mUrl = url;
        }
        // mBufferTime becomes the denominator of the buffering percentage in the event handler.
        mApn = apn;
        mBufferTime = bufferTime;
        if(ifName != null) {
        	Log.d(TAG, "Set ifconfig name:" + ifName);
        	mPowerEngine.m_pParams.setIfName(ifName);
        } 
        mCurrentStatus = Status_Idle;        
        Log.d(TAG, "Status switch to IDLE");
        return mPowerEngine;      
    }
    
    /**
     * Returns the text of the first user_agent_key element in the product properties file, or null
     * when the file or tag is missing or the file is malformed; the stream is closed on each path.
     */
    private String getUserAgent() {
    	
    	File xmlFile = new File("/opl/etc/product_properties.xml");
    	InputStream is = null;
		try {
			is = new FileInputStream(xmlFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    	if (null == is) {
    		Log.d(TAG, "/opl/etc/product_properties.xml not found");
    		return null;
    	}
    	
		XmlPullParser xmlpull = Xml.newPullParser();
		try {
			xmlpull.setInput(is, "utf-8");
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		// If getEventType throws, eventType stays 0, which is XmlPullParser.START_DOCUMENT, so the
		// loop still advances with next().
		int eventType = 0;
		try {
			eventType = xmlpull.getEventType();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		// Walks the parse events until the document ends. A START_TAG with another name falls
		// through to default and the loop moves on.
		while (eventType != XmlPullParser.END_DOCUMENT) { 
			switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = xmlpull.getName(); 
					if ("user_agent_key".equals(tagName)) { 
						try {
							String userAgent = xmlpull.nextText();
							is.close();
							return userAgent;
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				default:
					break; 
			}
			try {
				// If next() throws, the parser cannot advance, so the search ends.
				eventType = xmlpull.next();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				break;
			} catch (IOException e) {
				e.printStackTrace();
				break;
			} 
		}  
		Log.d(TAG, "user_agent_key tag not found");
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
    }
    
    /**
     * timeStamp -1 means no start position; any other negative value is rejected. A true result
     * means the request was accepted. Playback itself begins later, when the native events open,
     * buffer and play the stream.
     */
    public boolean start(int timeStamp) {

    	Log.d(TAG, "Call start(),timeStamp:" + timeStamp);
    	if ((timeStamp < 0) && (-1 != timeStamp)) {
    		Log.e(TAG, "start() para error, return false ");
    		return false;
    	}
    	
    	if (false == bRenderParaSet) {	
    		Log.e(TAG, "Render param is not set ");
    		return false;
    	}

    	// A resume is waiting for its SETCONFIG_OK, so the start is only recorded: the handler for
    	// that event calls PEPlay when bResumeStart is set. Auto-play is forced on so a pause
    	// issued before the suspend does not hold playback back.
    	if (bResumeSetConfig) {
    		Log.d(TAG, "bResumeSetConfig is true ,wait"); 
    		bResumeStart = true;
    		if (!bAutoPlay) {
    			bAutoPlay = true;
    			Log.d(TAG, " bAutoPlay is set to true"); 
    		}
    		return true;
    	}
    	
        switch(mCurrentStatus)
        {
        	// Sends the current config; bStarting makes the SETCONFIG_OK handler open mUrl. The
        	// start position is kept only from Idle. After a stop, start(5000) opens the stream
        	// from its beginning.
        	case Status_Idle:
        	case Status_Stoped:
        		bStarting = true;
        		Log.d(TAG, "Call PESetConfigInfo()");
            	PESetConfigInfo(null);
        		if ((Status_Idle == mCurrentStatus)
        			&& (-1 != timeStamp)) {
        			Log.d(TAG, "start timeStamp = " + timeStamp);
        			mBreakpoint = timeStamp;
        		}        		
        		break;
        		
        	// From Paused, a call that carries a timestamp returns true without resuming; only -1
        	// resumes.
        	case Status_Paused:
        		// start() when pause
        		if (-1 != timeStamp) {
        			break;
        		}
        		// Callers treat a native result of 1 as failure. bPlaying stops the buffering
        		// handler from playing again, and PLAYBACK_START (event 13) clears it.
        		if(1 == (PEPlay())) {
        			Log.e(TAG, "Call PEPlay() failed 2, return false");
        			return false;
        		} else {
        			Log.e(TAG, "Call PEPlay() OK 2");
        			bPlaying = true;
        		}
        		break;
        		
        	// During buffering, start() turns auto-play back on. It plays at once only when the
        	// buffer has reached 100 percent; otherwise the buffering handler plays once the
        	// buffer is full.
        	case Status_Buffering:
    			if (!bAutoPlay) {
    				Log.e(TAG, "Auto Play is used");
    				bAutoPlay = true;
    			}
    			if (-1 != timeStamp) {
    				break;
    			}
    			//start() when buffering  and buf is ready
    			if (mBufferingPercent >= 100) {
    				Log.e(TAG, "Call PEPlay()4");
    				if(1 == (PEPlay())) {
    					Log.e(TAG, "Call PEPlay() failed 4, return false");
    					return false;
    				} else {
    					Log.e(TAG, "Call PEPlay() OK 4");
    					bPlaying = true;
    				}
    			}
    			break;
        		
        	default:
                Log.e(TAG, "Can't call start() in status " + mCurrentStatus + " return false");
                return false;
        }

        return true;
    }	
	
	/**
	 * RGBX asks EGL for 8-8-8-8 colour with a 16-bit depth buffer, and any other colour space for
	 * 5-6-5 with no alpha or depth. The renderer then draws only on requestRender().
	 */
	public void InitOpenGLES(GLSurfaceView glView, int colorSpace)
	{
		if(false == mbGLInited) {
			if (PE_COLOR_RGBX == colorSpace) {
				glView.setEGLConfigChooser(8, 8, 8, 8, 16, -1);
			} else {
				glView.setEGLConfigChooser(5, 6, 5, 0, 0, -1); 
			}
			
			glView.setRenderer(new PEGLVideoRenderer()); 
			glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			mbGLInited = true;
		}
	}
	
	/**
	 * Turns the caller's names into codes in three steps: it settles the overlay and pixel format
	 * names, looks the render type, colour space and overlay format up in the tables, then picks
	 * the view, holder and surface pixel format for that render type. Any failed lookup reports
	 * PE_ERROR_INVOKE_ERROR and returns with bRenderParaSet unchanged.
	 */
	public void setRenderParam(String szRenderType, String szOverlayFormat, String szPixelFormat)
	{
		Log.e(TAG, "Set rendertype:" + szRenderType + ", format:" + szOverlayFormat + ", PixelFormat:" + szPixelFormat);
		if (null == m_pParams) {
			return;
		}
		
		String szRenderTypeLocal = null;
		String szPixelFormatLocal = null;
		String szOverlayFormatLocal = null;
		PEVideoConfig pVideoConfig = m_pParams.getVideoConfig();
		
		// derive the pixel format from the overlay format when none is given
		if (null == szPixelFormat) {
			if (szOverlayFormat.equalsIgnoreCase("OVERLAY_FORMAT_YCbYCr_422_I") 
				|| szOverlayFormat.equalsIgnoreCase("OVERLAY_FORMAT_YCbCr_422_I")) {
				szOverlayFormatLocal = "OVERLAY_FORMAT_YCbYCr_422_I";
				szPixelFormatLocal = "UYVY";
			} else if (szOverlayFormat.equalsIgnoreCase("OVERLAY_FORMAT_YCbCr_420_SP")) {
				szOverlayFormatLocal = "OVERLAY_FORMAT_YCbCr_420_SP";
				szPixelFormatLocal = "IYUV";
			} else if (szOverlayFormat.equalsIgnoreCase("OVERLAY_FORMAT_CBYCRY_420_I")) {
				szOverlayFormatLocal = "OVERLAY_FORMAT_CbYCrY_420_I";
				szPixelFormatLocal = "UYVY";				
			} else if (szOverlayFormat.equalsIgnoreCase("OVERLAY_FORMAT_CbYCrY_422_I")) {
				szOverlayFormatLocal = "OVERLAY_FORMAT_YCbYCr_422_I";
				szPixelFormatLocal = "YUYV";				
			} else if (szOverlayFormat.equalsIgnoreCase("PIXEL_FORMAT_YCbCr_420_SEMI_SP")) {
				szOverlayFormatLocal = "OVERLAY_FORMAT_YCbCr_420_SP";
				szPixelFormatLocal = "SEMIYUV";
			} else {
	    		mOnErrorListener.onError(mPowerEngine, PE_ERROR_INVOKE_ERROR, 0);
	    		Log.e(TAG, "Not compatible colorspace:" + szOverlayFormat);
	    		return;
			}
		} else {
			szOverlayFormatLocal = szOverlayFormat;
			szPixelFormatLocal = szPixelFormat;
		}
		Log.d(TAG, "strOverlayFormatNew:" + szOverlayFormatLocal + ", strPixelFormatNew:" + szPixelFormatLocal);
		
		// These four overlay variants all become "OVERLAY". Any other name is looked up as given,
		// and the table lookup is case-sensitive, so "opengles" fails even though the comparisons
		// here ignore case.
		if (szRenderType.equalsIgnoreCase("OVERLAY_OMAP3")
			|| szRenderType.equalsIgnoreCase("OVERLAY_PXA")
			|| szRenderType.equalsIgnoreCase("OVERLAY_ANDROID") 
			|| szRenderType.equalsIgnoreCase("OVERLAY_K3")) {
			szRenderTypeLocal = "OVERLAY";
		} else {
			szRenderTypeLocal = szRenderType;
		}
		
		Integer iReturn = mRenderTypeMap.get(szRenderTypeLocal);		
		if (null != iReturn) {
			pVideoConfig.setRenderType(iReturn.intValue());
		} else {
			pVideoConfig.setRenderType(RENDER_TYPE_UNKNOWN);
    		Log.e(TAG, "Not compatible RenderType:" + szRenderTypeLocal);
    		mOnErrorListener.onError(mPowerEngine, PE_ERROR_INVOKE_ERROR, 0);
    		return;
		}
		
		iReturn = mColorSpaceMap.get(szPixelFormatLocal);
		if (null != iReturn) {
			pVideoConfig.setColorSpace(iReturn.intValue());
		} else {
			pVideoConfig.setColorSpace(PE_COLOR_UNKNOWN);
    		Log.e(TAG, "Not compatible strPixelFormat:" + szPixelFormatLocal);
    		mOnErrorListener.onError(mPowerEngine, PE_ERROR_INVOKE_ERROR, 0);
    		return;
		}
		
		// A missing overlay format is fatal only for the OVERLAY render type; other types store
		// OVERLAY_FORMAT_UNKNOWN and carry on.
		iReturn = mOverlayFormatMap.get(szOverlayFormatLocal);
		if (null != iReturn) {
			pVideoConfig.setOverlayFormat(iReturn.intValue());
		} else {
			pVideoConfig.setOverlayFormat(OVERLAY_FORMAT_UNKNOWN);
			if (szRenderTypeLocal.equalsIgnoreCase("OVERLAY")) {
				Log.e(TAG, "Not compatible strOverlayFormat:" + szOverlayFormatLocal);
				mOnErrorListener.onError(mPowerEngine, PE_ERROR_INVOKE_ERROR, 0);
				return;
			}			
		}
		
		// TRANSLUCENT is the surface format kept for overlay rendering; the other types replace it
		// with RGBA_8888 or RGB_565.
		int format = PixelFormat.TRANSLUCENT;
		int renderType = pVideoConfig.getRenderType();
		int colorSpace = pVideoConfig.getColorSpace();
		
		// Overlay draws into the plain SurfaceView through push buffers; the GL view is hidden,
		// though still initialised with an RGBX config.
		if (RENDER_TYPE_OVERLAY == renderType) {
			if (null != mGLView) {
				mGLView.setVisibility(SurfaceView.GONE);
				InitOpenGLES(mGLView, PE_COLOR_RGBX);
			}
			if (null != mView) {
				mHolder = mView.getHolder();
				mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				format = PixelFormat.TRANSLUCENT;
			}
		} else if (RENDER_TYPE_OPENGLES == renderType) {
			// For OpenGL ES the plain view is hidden and the GL view's holder becomes mHolder. Its
			// pixel format follows the same RGBX test as the EGL config in InitOpenGLES, so
			// surface and EGL config agree.
			if (null != mView) {
				mView.setVisibility(SurfaceView.GONE);
			}
			if (null != mGLView) {
				InitOpenGLES(mGLView, colorSpace);
				mHolder = mGLView.getHolder();
				mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
				if (PE_COLOR_RGBX == colorSpace) {
					format = PixelFormat.RGBA_8888;
				} else {
					format = PixelFormat.RGB_565;
				}		
			}
		} else if (RENDER_TYPE_POSTBUFFER == renderType) {
			// Post-buffer rendering uses the plain view with push buffers, and its pixel format
			// follows the colour space.
			if (null != mGLView) {
				mGLView.setVisibility(SurfaceView.GONE);
				InitOpenGLES(mGLView, PE_COLOR_RGBX);
			}
			if (null != mView) {
				mHolder = mView.getHolder();
				mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				if (PE_COLOR_RGBX == colorSpace) {
					format = PixelFormat.RGBA_8888;
				} else {
					format = PixelFormat.RGB_565;
				}	
			}
		} else if (RENDER_TYPE_CANVAS == renderType) {
			// Canvas rendering builds a PECanvasVideoRenderer on the plain view's holder;
			// renderCanvas() draws through it, and no push-buffer type is set.
			if (null != mGLView) {
				mGLView.setVisibility(SurfaceView.GONE);
				InitOpenGLES(mGLView, PE_COLOR_RGBX);
			}
			if (null != mView) {
				mHolder = mView.getHolder();
				if (PE_COLOR_RGBX == colorSpace) {
					format = PixelFormat.RGBA_8888;
				} else {
					format = PixelFormat.RGB_565;
				}	
				mCanvas = new PECanvasVideoRenderer(mHolder);
			}
			
		} else {
    		Log.e(TAG, "Not compatible renderType:" + renderType);
    		mOnErrorListener.onError(mPowerEngine, PE_ERROR_INVOKE_ERROR, 0);
    		return;			
		}	
		
		// Skipped when no matching view was passed to create(). Otherwise it registers this object
		// for surface callbacks, records the surface in the config, and applies any earlier
		// setScreenOnWhilePlaying choice.
		if (null != mHolder) {
			mHolder.setFormat(format);
			mHolder.addCallback(this);
			pVideoConfig.setSurface(mHolder.getSurface());
			mHolder.setKeepScreenOn(mbSetScreenOn);
		}
		
		Log.e(TAG, "RenderType:" + m_pParams.getVideoConfig().getRenderType()
		 			+ ", OverLayFormat:" + m_pParams.getVideoConfig().getOverlayFormat()
		 			+ ", PixelFormat:" + m_pParams.getVideoConfig().getColorSpace());
		bRenderParaSet = true;
	}	
	
	/**
	 * Accepted only in Status_Stoped; any other status reports an error and moves to Status_Error.
	 * A null URL keeps the previous one. The new URL is opened at the next start(), through the
	 * SETCONFIG_OK handler.
	 */
	public void setPlayUrl(String url) {

		Log.d(TAG, "Call setPlayUrl() " + url);
        if (Status_Stoped != mCurrentStatus)
        {
            Log.e(TAG, "Can't call setPlayUrl() in status " + mCurrentStatus);
            mOnErrorListener.onError(mPowerEngine, PE_ERROR_INVOKE_ERROR, 0);
            mCurrentStatus = Status_Error;
            return;
        }
        if (url != null) {
            mUrl = url;
        } else {
        	Log.e(TAG, "null Url");
        }
	}

	public void setApn(byte apn)
	{		
		Log.d(TAG, "Call setApn()");
		mApn = apn;
	}	
	
	/**
	 * Blocks until the close completes. bClosing is raised before PEClose so the CLOSE_OK handler
	 * accepts the event, resets the flags and sets Status_Stoped, which ends the wait below. If
	 * PEClose returns 1, the flag is dropped and the call returns at once.
	 */
	public void stop() {
		
		Log.d(TAG, "Call stop()");
	    bClosing = true;
	    Log.d(TAG, " stop() bClosing = true");
		if(1 == (PEClose()))
		{
        	Log.e(TAG, "Call PEClose() failed");
   		    bClosing = false;
   		    Log.d(TAG, "stop() bClosing = false");
        	return;
		}
		Log.d(TAG, "Call PEClose()");
		while (bClosing && (Status_Stoped != mCurrentStatus)) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reports completion instead of seeking when msec is at or past the media length: with a 60000
	 * ms duration, seekTo(60000) calls onCompletion. Seeks are accepted only when Started, Stopped
	 * or Paused.
	 */
	public void seekTo(int msec) {
		
		Log.d(TAG, "Call seekTo()");
		if (msec < 0) {
			Log.e(TAG, "seekTo para error!");
			return;
		}
		
		if (msec >= getDuration()) {
			mOnCompletionListener.onCompletion(mPowerEngine);
			return;
		}

		if ((Status_Started  != mCurrentStatus)
		    && (Status_Stoped  != mCurrentStatus)
		    && (Status_Paused  != mCurrentStatus))
		{
			Log.e(TAG, "Can't call seekTo() in status " + mCurrentStatus);
			mOnErrorListener.onError(mPowerEngine, PE_ERROR_INVOKE_ERROR, 0);
			mCurrentStatus = Status_Error;
			return;
		}

		Log.d(TAG, "seek time " + msec);
		// Going back before the current position after the whole stream was buffered clears
		// bEndOfBuf, so the end-of-buffer shortcut in the stop and seek-OK handlers does not play
		// before buffering resumes.
		if ((msec < mPlayingTime)
		    && (true == bEndOfBuf)) {	
			
			Log.d(TAG, "Buf reset");
			bEndOfBuf = false;
		}
		
		Log.d(TAG, "SEEK_Play_Flag set to 0");
		// Clearing both seek bits holds off auto-play until PLAYBACK_STOP and SEEK_OK have both
		// arrived for this seek.
		SEEK_Play_Flag = 0;
		if (1 == (PESeek(msec))) {
			Log.e(TAG, "Call PESeek() failed");
			mCurrentStatus = Status_Error;
			return;
		} 
		Log.d(TAG, "Call PESeek() " + msec);
		// bSeeking marks a seek in flight; the SEEK_OK and SEEK_FAILED handlers treat an event
		// without it as an error, and the breakpoint seek uses it to avoid seeking twice.
		bSeeking = true;
		return;
	}

	/**
	 * Before playback has started (Idle, Prepared or Buffering), pausing only cancels auto-play
	 * and returns true without a native call. When Started, bPausing tells the PLAYBACK_STOP
	 * handler to move to Paused rather than Prepared.
	 */
	public boolean pause()
	{
		Log.d(TAG, "Call pause()");
		if (Status_Started  != mCurrentStatus	
			&& Status_Buffering != mCurrentStatus
			&& Status_Prepared != mCurrentStatus
			&& Status_Idle != mCurrentStatus) {
			Log.e(TAG, "Can't call pause() in status " + mCurrentStatus + "return false");
			return false;
		}
		if (Status_Buffering == mCurrentStatus
			|| Status_Prepared == mCurrentStatus
			|| Status_Idle == mCurrentStatus) {
			//when play auto
			Log.d(TAG, "AutoPlay is canceled");
			bAutoPlay = false;
			return true;
		}
		//when started
		if (1 == PEPause()) {
			Log.e(TAG, "Call PEPause() failed, return false");   			
			return false;
		}
		Log.e(TAG, "Call PEPause()");
		bPausing = true;
		return true;
	}

	public void suspend()
	{
		Log.d(TAG, "Call suspend()   current Status is " + mCurrentStatus);
		if (null == mPowerEngine) {
			Log.d(TAG, "mPowerEngine is null");
			return;
		}

		if (Status_Stoped == mCurrentStatus) {
			Log.d(TAG, "mCurrentStatus is Status_Stoped, return");
			return;
		}
		// Overlay surfaces must be suspended in the engine; for a started stream bSuspend is set
		// before the pause, so the event 14 handler suspends it.
		if (RENDER_TYPE_OVERLAY == m_pParams.getVideoConfig().getRenderType()) {
			// Before playback, overlay rendering is suspended at once and auto-play is cancelled
			// so the buffering handler does not start it again.
			if (Status_Buffering == mCurrentStatus
				|| Status_Prepared == mCurrentStatus) {
				Log.d(TAG, "Call PESuspend  bAutoPlay = false");
				bAutoPlay = false;
				Log.d(TAG, "Call PESuspend");
				PESuspend();
				bOverLaySuspend = true;
			} else if (Status_Started == mCurrentStatus){
				//Status_Started
				Log.d(TAG, " Set bSuspend = true");
				bSuspend = true;
				pause();
			} else {
				Log.d(TAG, "Call PESuspend");
				PESuspend();
				bOverLaySuspend = true;
			}
		} else {
			// Non-overlay render types are only paused.
			if (Status_Paused != mCurrentStatus) {
				pause();
			}
		}
	}

	/**
	 * Affects only overlay rendering. It does not call the engine; it clears the suspended mark
	 * and raises bResumeSetConfig, which the SETCONFIG_OK handler clears after playing any start()
	 * that arrived meanwhile. A second resume before that event only logs.
	 */
	public void resume()
	{
		Log.d(TAG, "Call resume()");
		if (m_pParams.getVideoConfig().getRenderType() == RENDER_TYPE_OVERLAY) {
			mPowerEngine.bOverLaySuspend = false;
			if (false == bResumeSetConfig) {
				Log.e(TAG, "SetConfig Flag set to true");
				bResumeSetConfig = true;
			} else {
				//resume and resume
				Log.e(TAG, "SetConfig Flag error");
			}
		}		
	}

	/**
	 * Returns at once and does the work on a new thread under lock. bRelease is set first so a
	 * later surfaceDestroyed does nothing. When PERelease returns 0, the status becomes Status_End
	 * and mPowerEngine is cleared, which lets a waiting create() continue; on failure mPowerEngine
	 * stays set.
	 */
	public void release() {
		
		Log.d(TAG, "Call release()");
		if (null == mPowerEngine) {
			Log.d(TAG, "mPowerEngine is null");
			return;
		}   
		
		new Thread(
			new Runnable() {  
				public void run() {
					
					Log.d(TAG, "Call release() 1 ");
					synchronized (lock) {
						bRelease = true;
						if (Status_Stoped == mCurrentStatus) {
							if (null != mHolder) {
								mHolder.removeCallback(mPowerEngine);
							}
							if (0 == (PERelease())) {
								Log.d(TAG, "Call PERelease()1");
								Log.d(TAG, "Status switch to Status_End 1");
								mCurrentStatus = Status_End;
								mPowerEngine = null;
							} else {
								Log.e(TAG, "Call PERelease() failed");
							}
							return;
						}
						// stop() blocks this worker thread until CLOSE_OK reports Status_Stoped,
						// so the engine is closed before PERelease.
						stop();
						if (null != mHolder) {
							mHolder.removeCallback(mPowerEngine);
						}
						if(1 == (PERelease())) {
							Log.e(TAG, "Call PERelease() failed");
							mCurrentStatus = Status_Error;
						} else {
							Log.d(TAG, "Call PERelease() 2");
							Log.d(TAG, "Status switch to Status_End 2");
							mCurrentStatus = Status_End;
							mPowerEngine = null;
						}
						return;
					}
				}
				}).start();
		
		Log.d(TAG, "release() OK");
	}

	/**
	 * Returns the time cached by the play-time event (event 17) and makes no native call.
	 */
	public int getCurrentPosition() {
		
		return mPlayingTime;
	}

	/**
	 * Queried from the engine on every call, including each seekTo().
	 */
	public int getDuration() {
		
		int nTimeLen = PEGetMediaTimeLen();
		Log.d(TAG, "media time len " + nTimeLen);
		return nTimeLen;
	}

	public int getVideoHeight() {
		
		return PEGetMediaVideoHeight();
	}

	public int getVideoWidth() {
		
		return PEGetMediaVideoWidth();
	}

	/**
	 * A media length of 0 or less reports false, as it does in isPauseable.
	 */
	public boolean isSeekable() {
		
		if (PEGetMediaTimeLen() > 0) {
			return true;
		}
		return false;
	}
	
	public boolean isPauseable() {
		
		if (PEGetMediaTimeLen() > 0) {
			return true;
		}
		return false;
	}

	public boolean isPlaying() {
		if (Status_Started == mCurrentStatus) {
			return true;
		} else {
			return false;
		}
	}    
	
	public int getStatus() {
		
		return mCurrentStatus;
	}   

	/**
	 * Stored so that setRenderParam applies it to a holder that does not exist yet.
	 */
	public void setScreenOnWhilePlaying(boolean screenOn) {
		
		mbSetScreenOn = screenOn;
		if (null != mHolder) {
			mHolder.setKeepScreenOn(screenOn);
		}
	}
	/**
	 * Null is ignored, so the previous listener stays in place; the same holds for the other
	 * listener setters.
	 */
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		
		if (null != listener) {
			mOnBufferingUpdateListener = listener;
		}
	}
	
	public void setOnCompletionListener(OnCompletionListener listener) {
		
		if (null != listener) {
			mOnCompletionListener = listener;
		}
	}

	public void setOnErrorListener(OnErrorListener listener) {
		
		if (null != listener) {
			mOnErrorListener = listener;
		}		
	}
	
	public void setOnPlayTimeListener(OnPlayTimeListener listener) {
		
		if (null != listener) {
			mOnPlayTimeListener = listener;
		}
	}	

	/**
	 * Returns the seek, buffering and resume flags to their starting state; it runs in create()
	 * and again when a close completes.
	 */
	private void reset() {

		SEEK_Play_Flag = SEEK_Ready_To_Play;
		bEndOfBuf = false;
		bAutoPlay = true;
		bBufferReady = false;
		bResumeSetConfig = false;
		bResumeStart = false;
	}

	// callback function, invoked by the native engine with an event code
	private static void PEChangeEventFunc(int event)
	{
	    switch(event)
	    {
	    	case 1: // PE_EVENT_OPEN_OK
	            Log.d(TAG, "Recv PE_EVENT_OPEN_OK");
	            
	            // OPEN_OK is accepted only in Idle or Stopped; in any other status it is logged
	            // and the status stays as it is.
	            if ((mCurrentStatus != Status_Idle) && (mCurrentStatus != Status_Stoped))
	            {
	                Log.e(TAG, "recv PE_EVENT_OPEN_OK error in status " + mCurrentStatus);
	                return;
	            }
	            mCurrentStatus = Status_Prepared;
	            Log.d(TAG, "Status switch to Status_Prepared");	    
	            break;

	    	// open failures
	    	case 2:
	    	case 3:
	    	case 4:
	    	case 7:
	    		// These open-failure codes report PE_ERROR_OPEN_FAILED and leave the status
	    		// unchanged.
	    		Log.d(TAG, "Notify PE_ERROR_OPEN_FAILED");
	    		mPowerEngine.mOnErrorListener.onError(mPowerEngine, PE_ERROR_OPEN_FAILED, 0);
	    		break;
	    		
	    	// transmission failures
	    	case 5:
	    	case 6:
	    		Log.d(TAG, "Notify PE_ERROR_TRANSMISSION_ERROR");
	    		mPowerEngine.mOnErrorListener.onError(mPowerEngine, PE_ERROR_TRANSMISSION_ERROR, 0);
	    		break;
	    		
	    	case 8: // PE_EVENT_OPEN_UNSUPPORTED_FORMAT
	    		Log.d(TAG, "Notify PE_EVENT_OPEN_UNSUPPORTED_FORMAT");
	    		mPowerEngine.mOnErrorListener.onError(mPowerEngine, PE_ERROR_UNSUPPORT_FORMAT, 0);
	    		break;
	    		
	    	case 12: // PE_EVENT_TRANSMISSION_ERROR
	            Log.d(TAG, "recv PE_EVENT_TRANSMISSION_ERROR");
	    		mPowerEngine.mOnErrorListener.onError(mPowerEngine, PE_ERROR_TRANSMISSION_ERROR, 0);
	        	break;
	        	
	    	case 13: // PE_EVENT_PLAYBACK_START
	            Log.d(TAG, "Recv PE_EVENT_PLAYBACK_START");
	    		// bPlaying was set when PEPlay succeeded; clearing it here hands control to the
	    		// Started status.
	    		mPowerEngine.bPlaying = false;
	            mCurrentStatus = Status_Started;
	            Log.d(TAG, "Status switch to Status_Started");	            
	        	break;
	        	
	    	case 14: // PE_EVENT_PLAYBACK_STOP
	            Log.d(TAG, "Recv PE_EVENT_PLAYBACK_STOP");
	            // A stop is valid only after playback or while preparing or buffering; anything
	            // else moves to Status_Error.
	            if ((mCurrentStatus != Status_Started)
	                && (mCurrentStatus != Status_Prepared)
	                && (mCurrentStatus != Status_Buffering))
	            {
	                Log.e(TAG, "recv PE_EVENT_PLAYBACK_STOP error in status " + mCurrentStatus);
	                mCurrentStatus = Status_Error;
	                return;
	            }
	            
	            // A stop not asked for by pause() is the engine halting before a seek or replay.
	            // It sets the stop bit, for example 2 after SEEK_OK becomes 3. If the buffer has
	            // already ended and both bits are present, playback restarts at once; the status
	            // becomes Prepared either way.
	            if (mPowerEngine.bPausing == false)
	            {
	            	if (0 == (mPowerEngine.SEEK_Play_Flag & mPowerEngine.SEEK_PlaybackStop_Event_Flag)) {
	            		mPowerEngine.SEEK_Play_Flag |= mPowerEngine.SEEK_PlaybackStop_Event_Flag;
	            		Log.d(TAG, "mPowerEngine.SEEK_Play_Flag set to " + mPowerEngine.SEEK_Play_Flag);
	            	}
	            	
	            	if (true == mPowerEngine.bEndOfBuf) {
	            		if (mPowerEngine.SEEK_Ready_To_Play == mPowerEngine.SEEK_Play_Flag) {
	        	            Log.d(TAG, "Call PEPlay in end of buf 1");
	        	            if (null != mPowerEngine.mOnBufferingUpdateListener) {
		        	            mPowerEngine.mOnBufferingUpdateListener.onBufferingUpdate(mPowerEngine, 100);
		        	            mPowerEngine.mOnBufferingUpdateListener.onBufferingComplete(mPowerEngine);
	        	            }
	        	            mPowerEngine.PEPlay();
	        	        
	            		}
	            	}
	            	Log.d(TAG, "Status switch to Status_Prepared");
	            	mCurrentStatus = Status_Prepared;
	                return;
	            }
	            // The stop completes a pause. When suspend() asked for it on an overlay, the
	            // engine is suspended now. If PESuspend returns 1, the handler returns early,
	            // leaving the status unchanged and bPausing set.
	            if (mPowerEngine.bSuspend) {
	            	if (RENDER_TYPE_OVERLAY == mPowerEngine.m_pParams.getVideoConfig().getRenderType()) {
	            		Log.d(TAG, "Call PESuspend");
	            		if (1 == (mPowerEngine.PESuspend())) {
	            			Log.e(TAG, "Call PESuspend() failed 1");
	            			return;
	            		}
	            		mPowerEngine.bOverLaySuspend = true;
	            		mPowerEngine.bSuspend = false;
	            	}
	            }
	            mCurrentStatus = Status_Paused;
	            Log.d(TAG, "Status switch to Status_Paused");	     
	            mPowerEngine.bPausing = false;
	            
	        	break;
	        	
	        	
	    	case 15: // PE_EVENT_END_OF_STREAM
	            Log.d(TAG, "recv PE_EVENT_END_OF_STREAM");
	            mPowerEngine.mOnCompletionListener.onCompletion(mPowerEngine);
	        	break;
	        	
	    	case 16: // buffering progress
	    		// While a start position is pending, buffering progress is not reported. The first
	    		// progress event starts the seek to that position, and bSeeking prevents a second
	    		// seek.
	    		if (mPowerEngine.mBreakpoint != -1)
	    		{
	    			if (!mPowerEngine.bSeeking) {
	        			Log.d(TAG, "Call break seek");
	        			mPowerEngine.PESeek(mPowerEngine.mBreakpoint);
	        			mPowerEngine.bSeeking = true;	
	    			}
	    			break;
	    		}
	        	mPowerEngine.mBuffering = mPowerEngine.PEGetBufferingTime();
	        	if (mPowerEngine.mBuffering < 0) {
	        		Log.d(TAG, "Buffering time error! " + mPowerEngine.mBuffering);
	        		break;
	        	} else {
	        		// Progress is buffered milliseconds as a share of the target buffer time, e.g.
	        		// 1500 ms buffered with a 3000 ms target gives 50; it can exceed 100, and a
	        		// bufferTime of 0 from create() counts as already full.
	        		mPowerEngine.mBufferingPercent = (0 == mBufferTime) ? 100
	        			: ((mPowerEngine.mBuffering * 100) / mBufferTime);
	        	}
	        	// Once PEPlay has been issued, progress updates only the percentage until
	        	// PLAYBACK_START arrives.
	        	if (mPowerEngine.bPlaying) { 
	        		break;
	        	}
	        	
	            // The first progress event after Prepared moves to Buffering and announces it. In
	            // any status other than Prepared or Buffering, progress only updates the
	            // percentage.
	            if (Status_Prepared == mCurrentStatus)
	            {
	                mCurrentStatus = Status_Buffering;
	                Log.d(TAG, "Status switch to Status_Buffering");
                    if (null != mPowerEngine.mOnBufferingUpdateListener) {
	                    mPowerEngine.mOnBufferingUpdateListener.onBufferingBegin(mPowerEngine);
                    }
                    Log.d(TAG, "Send onBufferingBegin msg");
                    mPowerEngine.bBufferReady = false;
	            }
	            else if ((mCurrentStatus != Status_Buffering) 
	            		&& (mCurrentStatus != Status_Prepared)) {
	            	break;
	            }
	        		            
	            // With auto-play on and no seek pending, progress below 100 percent is reported
	            // and playback starts at 100. For example, 3000 of 3000 ms buffered gives 100 and
	            // calls PEPlay. A PEPlay failure moves to Status_Error.
	            if (true == mPowerEngine.bAutoPlay) {	 
	            	if (mPowerEngine.SEEK_Ready_To_Play == mPowerEngine.SEEK_Play_Flag) {
	            		if (mPowerEngine.mBufferingPercent < 100) {
	                        if (null != mPowerEngine.mOnBufferingUpdateListener) {
		                        mPowerEngine.mOnBufferingUpdateListener.onBufferingUpdate(mPowerEngine, mPowerEngine.mBufferingPercent);
	                        }
	                        break;	            			
	            		}
	            	} else {
	            		Log.w(TAG, " buffer before playbackstop event");
	            		break;
	            	}
	                if (Status_Paused == mCurrentStatus)    
	                {
	                    break;
	                }
		            if(1 == (mPowerEngine.PEPlay())) {
		            	Log.e(TAG, "Call PEPlay() failed 1");
		        		mCurrentStatus = Status_Error;
		    	        return;
		            } else {
		            	Log.e(TAG, "Call PEPlay() OK 1");
		            	mPowerEngine.bPlaying = true;
		            	// play ok
		            }
		            break;
	            }	          	 	            
	    	    // With auto-play cancelled, a full buffer only sets bBufferReady. That stops event
	    	    // 17 from sending onBufferingComplete later.
	    	    if (mPowerEngine.mBufferingPercent >= 100) {
	    	    	Log.d(TAG, " Buffer is ready, auto play is canceled ");
	    	    	mPowerEngine.bBufferReady = true;
	    	    }
	        	break;
	        	
	    	case 17: // play time update
	    		// The cached time is read by getCurrentPosition() and by seekTo() when it checks
	    		// for a backwards seek.
	    		mPowerEngine.mPlayingTime = mPowerEngine.PEGetPlayTime();
	    		
	    		if (null != mPowerEngine.mOnPlayTimeListener) {
	    			mPowerEngine.mOnPlayTimeListener.onPlayTime(mPowerEngine, mPowerEngine.mPlayingTime);
	    		}
	    		
	    		// first time update after buffering: report buffering complete once
                if (!mPowerEngine.bBufferReady
                	&& (null != mPowerEngine.mOnBufferingUpdateListener)) {
                	mPowerEngine.mOnBufferingUpdateListener.onBufferingComplete(mPowerEngine);
                	mPowerEngine.bBufferReady = true;
	                Log.d(TAG, "Send onBufferingComplete msg");
                }
	    		break;
	    		
	    	case 18: // PE_EVENT_SEEK_OK
	            Log.d(TAG, "Recv PE_EVENT_SEEK_OK");
	            
	            // SEEK_OK is accepted in the listed statuses; any other status moves to
	            // Status_Error.
	            if (!((mCurrentStatus == Status_Started)
	                  || (mCurrentStatus == Status_Prepared)
	                  || (mCurrentStatus == Status_Buffering)
	                  || (mCurrentStatus == Status_Stoped)
	                  || (mCurrentStatus == Status_Paused)))
	            {
	            	Log.e(TAG, "recv PE_EVENT_SEEK_OK error in status " + mCurrentStatus);
	                mCurrentStatus = Status_Error;
	                return;
	            }
	            if (mPowerEngine.mBreakpoint != -1) {
	            	mPowerEngine.mBreakpoint = -1;
	            }
	            
	            // A seek requested through seekTo() or the breakpoint is matched here. An
	            // unrequested SEEK_OK is tolerated only in Prepared.
	            if (mPowerEngine.bSeeking) {	
	            	Log.d(TAG, "mPowerEngine.bSeeking false 1");
	            	mPowerEngine.bSeeking = false;
	            } else if (Status_Prepared != mCurrentStatus) {
            		Log.e(TAG, "recv PE_EVENT_SEEK_OK error");
            		mCurrentStatus = Status_Error;
            		return;
	            }
	            
	            // Adds the seek bit: after seekTo() set 0 it becomes 2, and the later stop event
	            // completes it to 3. The status is Prepared, and when the buffer has already ended
	            // and both bits are present, playback starts here.
	            mPowerEngine.SEEK_Play_Flag |= mPowerEngine.SEEK_SeekOK_Event_Flag;
	            Log.d(TAG, "mPowerEngine.SEEK_Play_Flag set to " + mPowerEngine.SEEK_Play_Flag);
	            
	            mCurrentStatus = Status_Prepared;
	            Log.d(TAG, "Status switch to Status_Prepared");	  
	            if (true == mPowerEngine.bEndOfBuf) {
            		if (mPowerEngine.SEEK_Ready_To_Play == mPowerEngine.SEEK_Play_Flag) {
        	            Log.d(TAG, "Call PEPlay in end of buf 2");
        	            if (null != mPowerEngine.mOnBufferingUpdateListener) {
	        	            mPowerEngine.mOnBufferingUpdateListener.onBufferingUpdate(mPowerEngine, 100);
	        	            mPowerEngine.mOnBufferingUpdateListener.onBufferingComplete(mPowerEngine);
        	            }
        	            mPowerEngine.PEPlay();      	        
            		}
            	}
            	        	
	        	break;
	        	
	    	case 19: // PE_EVENT_SEEK_FAILED
	    		Log.d(TAG, "Recv PE_EVENT_SEEK_FAILED");
	    		// A seek failure is reported to the listener only for a seek in flight. An
	    		// unexpected failure moves to Status_Error, and SEEK_Play_Flag is not touched.
	    		if (mPowerEngine.bSeeking) {
	    			mPowerEngine.bSeeking = false;
	    			Log.d(TAG, "mPowerEngine.bSeeking false 2");
	    			mPowerEngine.mOnErrorListener.onError(mPowerEngine, PE_ERROR_SEEK_FAILED, 0);
	    		} else {
	    			Log.e(TAG, "recv PE_EVENT_SEEK_FAILED error");
	    			mCurrentStatus = Status_Error;
	    			return;
	    		}
	    		break;
	    		
	    	case 20: // PE_EVENT_TRANSMISSION_TIMEOUT
	    		Log.d(TAG, "recv PE_EVENT_TRANSMISSION_TIMEOUT");
	    		mPowerEngine.mOnErrorListener.onError(mPowerEngine, PE_ERROR_TRANSMISSION_TIMEOUT, 0);
	    		break;
	    		
	    	case 21: // PE_EVENT_END_OF_BUFFER
	    		Log.d(TAG, "recv PE_EVENT_END_OF_BUFFER");
	    		// The whole stream is buffered, so buffering progress may not reach 100 percent.
	    		// If still buffering and not yet playing, or prepared with no seek pending, and
	    		// auto-play is on, playback starts now. bEndOfBuf is set in every case so the
	    		// later stop and seek-OK events can play.
	    		if ((mCurrentStatus == Status_Buffering && (!mPowerEngine.bPlaying))
	    			|| (mCurrentStatus == Status_Prepared && (mPowerEngine.SEEK_Ready_To_Play == mPowerEngine.SEEK_Play_Flag))) {
	                if (mPowerEngine.bAutoPlay) {
		            	if (null != mPowerEngine.mOnBufferingUpdateListener) {
			            	mPowerEngine.mOnBufferingUpdateListener.onBufferingComplete(mPowerEngine);
		            	}
		            	if(1 == (mPowerEngine.PEPlay())) {
		            		Log.e(TAG, "Call PEPlay() failed 3");
		            		mCurrentStatus = Status_Error;
		            		return;
		            	} else {
		            		Log.d(TAG, "Call PEPlay() OK 3");
		            		mPowerEngine.bPlaying = true;
		            	}	        	
		            } 
	    		}
	    		
	    		mPowerEngine.bEndOfBuf = true;
	    		break;
	    		
	    	case 23: // PE_EVENT_CLOSE_OK
	            Log.d(TAG, "Recv PE_EVENT_CLOSE_OK");
	            // CLOSE_OK is expected only after stop() raised bClosing. It resets the flags and
	            // sets Status_Stoped, which ends stop()'s wait loop; an unexpected close moves to
	            // Status_Error.
	            if (mPowerEngine.bClosing) {
		            mPowerEngine.bClosing = false;
		            mPowerEngine.reset();
		            mCurrentStatus = Status_Stoped;
		            Log.d(TAG, "Status switch to Status_Stoped");		           
	            } else {
	            	Log.e(TAG, "recv PE_EVENT_CLOSE_OK error");
		            mCurrentStatus = Status_Error;
		            return;
	            }
		    	break;
		    		
	    	case 24: // PE_EVENT_SETCONFIG_OK
	            Log.d(TAG, "recv PE_EVENT_SETCONFIG_OK" + ",mCurrentStatus:" + mCurrentStatus);
	            
  	        	// When start() sent this config from Idle or Stopped, the URL is opened now. When
  	        	// the config is resent while Paused or Buffering, for example after a surface
  	        	// change, the engine is asked to write a frame instead.
  	        	if (((Status_Idle == mCurrentStatus) || (Status_Stoped == mCurrentStatus))
		            && (mPowerEngine.bStarting)) {
  	        		Log.d(TAG, "Call PEOpen");
  	        		mPowerEngine.PEOpen(mUrl);
  	        	} else if ((Status_Paused == mCurrentStatus)
		            || (Status_Buffering == mCurrentStatus)) {
  	        		Log.d(TAG, "Call PEWriteFrame");
  	        		mPowerEngine.PEWriteFrame();
  	            }
  	        	
  	        	// bStarting is used once, so later config updates from surfaceChanged do not
  	        	// reopen the stream.
  	        	if (mPowerEngine.bStarting) {
  	        		mPowerEngine.bStarting = false;
  	        	}
  	        	
	        	// Completes a pending overlay resume: a start() deferred by the resume plays now,
	        	// and the resume flag is cleared even when no start was waiting.
	        	if (mPowerEngine.bResumeSetConfig) {	 	        		
	        		if (mPowerEngine.bResumeStart) {					
					Log.d(TAG, "Call PEPlay() after SET_CONFIG_OK");
					if(1 == (mPowerEngine.PEPlay())) {
						Log.e(TAG, "Call PEPlay() failed after SET_CONFIG_OK");
						mCurrentStatus = Status_Error;
						return;
					} else {
						Log.d(TAG, "Call PEPlay() OK after SET_CONFIG_OK");
						mPowerEngine.bPlaying = true;
						mPowerEngine.bResumeStart = false;
					}	 
	        		}		           	 	      
	        		mPowerEngine.bResumeSetConfig = false;
        		} 
	        	break;
	        	
	        default:
	        	break;
	    }
		return;
    }

	    
	private native void PEInit();
	
	private PEParams PEGetConfigInfo()
	{		
		return m_pParams;
	}
	
	/**
	 * With null, fills the current config from mHolder, which must be non-null: offsets 0, size
	 * from the surface frame, fixed volume 80, bandwidth 400000, audio and video on, and the
	 * holder's surface. OpenGL ES sends a 0 by 0 size. A frame of Rect(0, 0, 480, 320) gives 480
	 * by 320. A non-null argument replaces m_pParams. Callers treat a result of 1 as failure.
	 */
	private int PESetConfigInfo(PEParams pParams)
	{
		if (pParams == null) {
			PEVideoConfig pVideoConfig = m_pParams.getVideoConfig();
			pVideoConfig.setXOffset(0);
			pVideoConfig.setYOffset(0);
			Rect bounds = mHolder.getSurfaceFrame();
			if (RENDER_TYPE_OPENGLES != pVideoConfig.getRenderType()) {
				pVideoConfig.setWidth(bounds.right - bounds.left);
				pVideoConfig.setHeight(bounds.bottom - bounds.top);
			} else {
				pVideoConfig.setWidth(0);
				pVideoConfig.setHeight(0);
			}	
			Log.d(TAG, "PESetConfigInfo width: " + pVideoConfig.getWidth() + ", height:" + pVideoConfig.getHeight());
			m_pParams.setVolume(80);
			m_pParams.setBandWidth(400000);
			m_pParams.setHasAudio(1);
			m_pParams.setHasVideo(1);
			pVideoConfig.setSurface(mHolder.getSurface());					
		} else {
			m_pParams = pParams;
		}	
		
		return PESetConfigInfoNative(m_pParams);
	}
	
	/**
	 * The native result is ignored, and this method returns true on every path.
	 */
	private boolean PEWriteFrame() {
		Log.d(TAG, "Write last frame1");
		PEWriteFrameNative();
		return true;	
	}
	
	/**
	 * Native commands. Callers treat a return of 1 as failure, and release() treats 0 from
	 * PERelease as success; their results arrive later through PEChangeEventFunc.
	 */
	private native int PEOpen(String url);
	private native int PEPlay();
	private native int PESeek(int msec);
	private native int PEPause();
	private native int PEStop();
	private native int PEClose();
	private native int PESuspend();
	private native int PEResume();
    private native int PESetConfigInfoNative(PEParams pParams);
    private native int PESetDRMInfo(PEDRMInfo pDRMInfo);
    private native int PEGetContentInfo(PEContentInfo pContentInfo);
    private native int PEGetMediaInfo(PEMediaInfo mediaInfo);
    private native int PEGetMediaTimeLen();
    private native int PEGetMediaVideoWidth();
    private native int PEGetMediaVideoHeight();
    private native int PEGetPlayTime();
    private native int PEGetBufferingTime();
    private native int PERelease();
    private native PEAPIVersion PEGetAPIVersion();
    private native int PEWriteFrameNative();


	/**
	 * On every surface change, once the engine exists, the new surface is recorded and the whole
	 * config is resent. The size comes from the holder's frame inside PESetConfigInfo rather than
	 * from the width and height arguments. If resending fails, the status becomes Status_Error.
	 */
	@Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	
		Log.d(TAG, "before Call surfacechanged");
		if (null != m_pParams && null != mPowerEngine) {
			PEVideoConfig pVideoConfig = m_pParams.getVideoConfig();
			if (null == holder.getSurface()) {
				Log.d(TAG, "holder.getSurface() failed");				
				return;
			}
			pVideoConfig.setSurface(holder.getSurface());
			Log.d(TAG, "Call PESetConfigInfo()");
			if (1 == PESetConfigInfo(null)) {
				Log.e(TAG, "Call PESetConfigInfo() failed");
				mCurrentStatus = Status_Error;
				return;				
			}
		}
		Log.d(TAG, "after Call surfacechanged");
	}
    
	@Override
    public void surfaceCreated(SurfaceHolder holder) {
    	
    	Log.d(TAG, "surfaceCreated()");
    }
	
	@Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	
    	Log.d(TAG, "surfaceDestroyed() 1");
    	// Holding lock keeps this from interleaving with the release thread. After release, or in
    	// Stopped, there is nothing to suspend, and only overlay rendering is handled.
    	synchronized (lock) {
	    	Log.d(TAG, "surfaceDestroyed()");
	    	if (bRelease) {
	    		Log.d(TAG, "already release,just return");
	    		return;
	    	}
	    	
	    	if (Status_Stoped == mPowerEngine.getStatus()) {
	    		Log.d(TAG, "surfaceDestroyed, Status_Stoped, return");
	    		return;
	    	}
	    	
	    	if (m_pParams.getVideoConfig().getRenderType() == RENDER_TYPE_OVERLAY) {
	    		if (bOverLaySuspend) {
	    			Log.d(TAG, "OverLay already suspend, just return");
	    			return;
	    		}
	    		Log.e(TAG, "mPowerEngine.getStatus()" + mPowerEngine.getStatus());
	    		// When not playing, the overlay is suspended directly and auto-play is cancelled
	    		// so buffering does not restart playback on a surface that is gone.
	    		if ((Status_Paused == mPowerEngine.getStatus()) || (Status_Buffering == mPowerEngine.getStatus()) || (Status_Prepared == mPowerEngine.getStatus())) {	    		
					bAutoPlay = false; 
					Log.d(TAG, "Call PESuspend in surfaceDestroyed");
					mPowerEngine.PESuspend();
					mPowerEngine.bOverLaySuspend = true;
					return;
	    		}

				if (null == mPowerEngine) {
					Log.e(TAG, "null == mPowerEngine");
					return;
				}
				// From Started, the engine is paused first. If pause() refuses, the overlay is
				// suspended anyway.
				if (false == mPowerEngine.pause()) {
					Log.e(TAG, "false == mPowerEngine.pause(), suspend and return");
					mPowerEngine.PESuspend();
					mPowerEngine.bOverLaySuspend = true;
					return;
                } 
				// While auto-play is on, this waits 100 ms and then polls every 50 ms until the
				// stop event reports Status_Paused. This keeps the callback from returning while
				// the engine may still be drawing, since the surface must not be used after
				// surfaceDestroyed returns. With auto-play off it suspends without waiting.
				if (bAutoPlay) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}		       			       		
					while (mPowerEngine.getStatus() != Status_Paused) {
						try {
							Thread.sleep(50);
							Log.e(TAG, "pause() not finish");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				mPowerEngine.PESuspend();
				mPowerEngine.bOverLaySuspend = true;  
				
				Log.e(TAG, "PESuspend() after pause");
	    	}
    	}  	
    }
}
