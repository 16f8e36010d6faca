/*
 * Scores a GPS track log against a task's turnpoints and writes a text summary of pilot, start,
 * finish, duration, per-turnpoint results and last position to an info text area. Setting the
 * track, the task or the waypoint map each reruns doSetupTrack. That method finds a pilot name,
 * picks a start time, and walks consecutive track points, using checkCrossing to update each
 * turnpoint's closest distance and crossing times. The doRead methods give the track panel fresh
 * containers, then open a serial connection through a GpsSerial built around this object.
 */
package au.com.fendelix.gps;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;

public class RaceTrack {
  
  protected TrackCanvas pnlTrack;   // not really a Canvas but same response
  protected JTextArea pnlInfo;
  /**
   * Elements are cast to GpsPoint; the first and last elements are taken as the track's start and
   * finish.
   */
  protected Vector lstTrack;
  /**
   * Elements are Turnpoint. Scoring starts at index 4, which is the start; index 5 is the first
   * turnpoint and the last element is the goal. The first four entries are never scored.
   */
  protected Vector lstTask;
  /**
   * Keys are Strings and values are GpsPoint; doSetupTrack searches this map for the pilot name.
   */
  protected TreeMap mapWaypoint;
  
  public RaceTrack (final JTextArea pnlInfo, final TrackCanvas pnlTrack) {
    this.pnlTrack = pnlTrack;
    this.pnlInfo = pnlInfo;
    
  }
  
  //--getters and setters-------------------------------------------
  public TrackCanvas getPnlTrack () {
    return pnlTrack;
  }
  public void setPnlTrack (final TrackCanvas pnlTrack) {
    this.pnlTrack = pnlTrack;
  }
  
  public JTextArea getPnlInfo () {
    return pnlInfo;
  }
  public void setPnlInfo (final JTextArea pnl) {
    this.pnlInfo = pnl;
  }

  public Vector getLstTrack () {
    return lstTrack;
  }
  public void setLstTrack (final Vector ll) {
    lstTrack = ll;
    doSetupTrack();
  }
  
  public Vector getLstTask () {
    return lstTask;
  }
  /**
   * Each Turnpoint is cloned, so the scoring state that doSetupTrack writes onto turnpoints never
   * changes the caller's objects. A null list clears the task.
   */
  public void setLstTask (final Vector ll) throws CloneNotSupportedException {
  	if (ll == null) {
  		lstTask = null;
  	} else {
	    ListIterator iter = ll.listIterator();
	    lstTask = new Vector();
	    while (iter.hasNext()) {
	      lstTask.add((Turnpoint) ((Turnpoint) iter.next()).clone());
	    }
  	}
    doSetupTrack();
  }
  
  public TreeMap getMapWaypoint () {
    return mapWaypoint;
  }
  public void setMapWaypoint (final TreeMap tm) {
    mapWaypoint = tm;
    doSetupTrack();
  }
  
  //--------------------------------------------
  
  //TODO Clean up use of booleans or remove (tfInfoTrack)
  private boolean tfInfoTrack = PreferenceFrame.tfInfoTrack();
  protected GpsSerial theGpsSerial;
  public GpsSerial getTheGpsSerial () {
		return theGpsSerial;
	}
  
  /**
   * Stays null until found. doSetupTrack only searches while it is null, so a later waypoint map
   * does not replace a found name unless setStrPilot(null) is called first.
   */
  protected String strPilot=null;
  protected String strInfo;
  
  public String strPilot () {
    return strPilot;
  }
  public void setStrPilot (final String s) {
    strPilot = s;
    
  }
  
//--------------------------------------------
  
  public void doSetupTrack() {
    final StringBuffer sb = new StringBuffer();
    
    // The pilot is looked up under "PILOT " and then "PILOT", and the waypoint's description is
    // used; the key scan below runs only if both fail.
    if ((mapWaypoint != null) && (strPilot == null)) {
      GpsPoint gpsPilot;
          
      synchronized(mapWaypoint) {
        //get pilot name
        gpsPilot = (GpsPoint) mapWaypoint.get("PILOT ");
        if (gpsPilot ==null) {
          gpsPilot = (GpsPoint) mapWaypoint.get("PILOT");
        }
        if (gpsPilot != null) {
          strPilot = gpsPilot.sDesc19();
        }
        if (strPilot==null) {
          // TreeMap keys come in sorted order, and the first match wins. A key such as "-ABC "
          // longer than one character yields "ABC". Keys that do not parse as numbers are ignored.
          final Set s = mapWaypoint.keySet();
          final Iterator iter = s.iterator();
          while (iter.hasNext()) {
            String key = (String) iter.next();
            if ((key.length()>1)&&(key.charAt(0)=='-')) {
              strPilot=key.substring(1).trim();
              break;
            } else{
                // a numeric key above 99999 is taken as the pilot id
                long id=0;
                try {
                  id= Long.parseLong(key);
                  if (id>99999) {
                    strPilot=""+id;
                    break;
                  }
                } catch (Exception e) {;}
            }
          }
        }
      }
     
    }
    if (strPilot != null) {
      sb.append("PILOT = "+strPilot+"\n");
    }
    
    // With no track the method returns here: the pilot line is dropped, the info text is not
    // updated and fitTask is not called.
    if ((lstTrack == null) || (lstTrack.size() == 0)) {
      return;
    }
    
    synchronized (lstTrack) {
      
      ListIterator viTrack = lstTrack.listIterator();
      GpsPoint ptTrackStart = (GpsPoint) lstTrack.firstElement();
      GpsPoint ptTrackStop = (GpsPoint) lstTrack.lastElement();
      GpsPoint ptTrack;
      GpsLine lineTrack;
      
      //TODO Clean up use of booleans or remove (tfInfoTrack)
      if (tfInfoTrack) {
      }
  
      long msFinish = ptTrackStop.msTime(); // TODO should be to the last second on the last day
      
      long msStart;
      // The start cutoff is local midnight of the finish day when only the last day is viewed, or
      // else the first task entry's time. Otherwise it is 0, which keeps every point.
      if (PreferenceFrame.tfViewLastDayOnly()) {
        final Date dateLastDay = new Date(msFinish);
        final TimeZone tz = TimeZone.getDefault();
        final GregorianCalendar gc = new GregorianCalendar();
  
        gc.setTime(dateLastDay);
        gc.setTimeZone(tz);
        gc.set(Calendar.MILLISECOND,0);
        gc.set(Calendar.SECOND,0);
        gc.set(Calendar.MINUTE,0);
        gc.set(Calendar.HOUR_OF_DAY,0);
        msStart = gc.getTime().getTime();
      } else if ((lstTask != null) && (lstTask.size()>0)) {
        msStart = ((Turnpoint)lstTask.firstElement()).msTime();
      } else {
        msStart = 0;
      }
      
      // Iterate thru and find first on this date.
      boolean tfTooEarly;
      tfTooEarly = (ptTrackStart.msTime() < msStart);
  
      // When some points are too early, the loop stops just past the first point at or after
      // msStart. When none are too early it never runs, so the next() below returns the first
      // point. If no point reaches msStart the iterator is exhausted and nothing is scored.
      viTrack = lstTrack.listIterator();
      while (viTrack.hasNext() && tfTooEarly) {
        ptTrack = (GpsPoint) viTrack.next();
  
        if (tfTooEarly && (ptTrack.msTime() >= msStart)) {
          // found one on screen 
          ptTrackStart = ptTrack;
          tfTooEarly = false;
        }
      }
  
      // The summary text and the info area are only rebuilt when a point remains after the cutoff.
      if ((lstTrack.size() > 1) && viTrack.hasNext()) {
        ptTrack = (GpsPoint) viTrack.next();
  
        double xn, yn;
        xn = ptTrack.easting();
        yn = ptTrack.northing();
  
        double tn;
  
        tn = ptTrack.msTime();
  
        double xt, yt;
        double dblDistance;
  
        // A task needs more than five entries to be scored. With exactly six, the first turnpoint
        // is also the goal.
        if ((lstTask != null) && (lstTask.size() > 5)) {
          ListIterator vi = lstTask.listIterator(4);
          Turnpoint tp=null;
          
          Turnpoint tpStartTp = null;
          Turnpoint tpFirstTp = null;
          Turnpoint tpCurrentTp = null;
          Turnpoint tpNextTp = null;
          Turnpoint tpLastTp = null;
          Turnpoint tpGoalTp= null;
          
          // initialize
          while (vi.hasNext()) {
              tpLastTp = tp;
              
              tp = (Turnpoint) vi.next(); // the last one is the goal
              
              tp.setDblClosestDistance(1000000);
              tp.setTfCrossed(false);
              tp.setMsTimeClosestDistance(0);
              
              if ((tpStartTp!=null) && (tpFirstTp == null)){
                tpFirstTp = tp;
              }
  
              if (tpStartTp == null) {
                tpStartTp = tp;
              }
              tpGoalTp = tp;
            }
  
          tpStartTp.setTfStart(true);
          tpGoalTp.setTfGoal(true);
  
          // The current and target turnpoints both begin at the start, so the start must be
          // crossed before the target advances.
          vi = lstTask.listIterator(4); // back to the start turnpoint
          if (vi.hasNext()) tpCurrentTp = (Turnpoint) vi.next();
          tpNextTp = tpCurrentTp;
  
          // With an optional start, the first turnpoint's closest distance is seeded from the
          // first scored point, using plain centre distance.
          if (PreferenceFrame.tfStartOptional()) {
            xt = tpFirstTp.easting();
            yt = tpFirstTp.northing(); 
            tpFirstTp.setDblClosestDistance(Math.sqrt((xn - xt) * (xn - xt) 
                + (yn - yt) * (yn - yt)));
            tpFirstTp.setMsTimeClosestDistance(tn);
          } 
  
          xt = tpNextTp.easting();
          yt = tpNextTp.northing(); 
          tpNextTp.setDblClosestDistance(Math.sqrt((xn - xt) * (xn - xt) 
              + (yn - yt) * (yn - yt)));
          tpNextTp.setMsTimeClosestDistance(tn);
  
          // Each pass scores the segment from the previous point to the next point.
          while (viTrack.hasNext()) {
            double eastPrev = xn;
            double northPrev = yn;
            double timePrev = tn;
            GpsPoint ptTrackPrev = ptTrack;
            
            ptTrack = (GpsPoint) viTrack.next();
  
            lineTrack = new GpsLine(ptTrackPrev, ptTrack);
         
            xn = ptTrack.easting();
            yn = ptTrack.northing();
            tn = ptTrack.msTime();
            
            // distance to the next turnpoint
            xt = tpNextTp.easting();
            yt = tpNextTp.northing();
            dblDistance = Math.sqrt((xn-xt) * (xn-xt) + (yn-yt) * (yn-yt));
            // check radius of turnpoint
            switch (tpNextTp.typeTurnpoint()) {
              // An FAI sector subtracts the grace distance and a cylinder its radius; any other
              // type keeps the plain centre distance.
              case Turnpoint.TPFAISECTOR: {
                // FAI sector: allow the apex grace distance
                dblDistance -= PreferenceFrame.lngFaiApexGrace();
                break;
              }
              case Turnpoint.TPCYLINDER: {
                // cylinder
                dblDistance -= tpNextTp.dblRadius();
                break;
              }
            }
            // record the closest approach
            if (dblDistance < tpNextTp.getDblClosestDistance()) {
              tpNextTp.setDblClosestDistance(dblDistance);
              tpNextTp.setMsTimeClosestDistance(tn);
            } 
  
            // optional start: also track the distance to the first turnpoint
            if (PreferenceFrame.tfStartOptional() && tpNextTp.tfStart()) {
              xt = tpFirstTp.easting();
              yt = tpFirstTp.northing();
              dblDistance = Math.sqrt((xn-xt) * (xn-xt) + (yn-yt) * (yn-yt));
              // check radius of turnpoint
              switch (tpFirstTp.typeTurnpoint) {
                case Turnpoint.TPFAISECTOR: {
                  // FAI sector: allow the apex grace distance
                  dblDistance -= PreferenceFrame.lngFaiApexGrace();
                  break;
                }
                case Turnpoint.TPCYLINDER: {
                  // cylinder
                  dblDistance -= tpFirstTp.dblRadius();
                  break;
                }
              }
  
              if (dblDistance < tpFirstTp.getDblClosestDistance()) {
                tpFirstTp.setDblClosestDistance(dblDistance);
                tpFirstTp.setMsTimeClosestDistance(tn);
              }
            }
  
            /** now do the crossing **/
            // skip crossings across gaps of more than a minute in the track
            if ((tn-timePrev) <= 60000.0) {
              // The current turnpoint is rechecked first so that re-crossing it extends its last
              // crossing time; for a start, that moves the start time later. The target is checked
              // after it.
              checkCrossing(tpCurrentTp, lineTrack,false);
              if (PreferenceFrame.tfGoalExtrapolate() && tpCurrentTp.tfGoal) {
                checkCrossing(tpCurrentTp, lineTrack,true);
              }
              
              if (tpNextTp.tfGoal && PreferenceFrame.tfGoalExtrapolate()) {
                checkCrossing(tpNextTp, lineTrack,true); 
                if (tpNextTp.tfCrossed) {
                  tpCurrentTp = tpNextTp;
                }
                }
              
              checkCrossing(tpNextTp, lineTrack,false);
              if (tpNextTp.tfCrossed) {
                tpCurrentTp = tpNextTp;
                
                // Advancing stops at the goal, so once the goal is the target it stays the target.
                if ((tpNextTp.tfGoal()==false) && vi.hasNext())
                  tpNextTp = (Turnpoint) vi.next();
              }
              // never do start extrapolation
              if (PreferenceFrame.tfStartOptional() && (tpCurrentTp.tfStart())) { 
                if (tpFirstTp.tfGoal() && PreferenceFrame.tfGoalExtrapolate()) {
                  checkCrossing(tpFirstTp, lineTrack,true);
                  
                  if (tpFirstTp.tfCrossed) {
                    tpCurrentTp = tpFirstTp;
                    tpNextTp = tpFirstTp;
                  }
                }
                 
                // always check the first turnpoint, even if it is goal
                checkCrossing(tpFirstTp, lineTrack,false);
  
                if (tpFirstTp.tfCrossed) {
                  tpCurrentTp = tpFirstTp;
                  tpNextTp = tpFirstTp;
                  
                  // After jumping to the first turnpoint (index 5), the target moves on to the one
                  // after it, even when the start was never crossed.
                  vi = lstTask.listIterator(6);
                  if ((tpNextTp.tfGoal()==false) && vi.hasNext())
                    tpNextTp = (Turnpoint) vi.next();
                }
              }
            }

            // always
            xt = tpNextTp.easting();
            yt = tpNextTp.northing();
            dblDistance = Math.sqrt((xn - xt) * (xn - xt) 
                + (yn - yt) * (yn - yt));
            if (dblDistance < tpNextTp.getDblClosestDistance()) {
              tpNextTp.setDblClosestDistance(dblDistance);
              tpNextTp.setMsTimeClosestDistance(tn);
            }
            continue;
          }
          
          String strStart="";
          // The start uses its last crossing and the goal its first crossing, so the duration runs
          // from the final start crossing to the first goal crossing.
          if (tpStartTp.tfCrossed()) {
            strStart=tpStartTp.strTimeLastCrossing();
          }else{
            strStart="";
          }
          sb.append("Start : "+strStart+'\n');
          
          String strFinish="";
          if (tpGoalTp.tfCrossed()) {
            strFinish=tpGoalTp.strTimeFirstCrossing();
          }else{
            strFinish="";
          }
          sb.append("Finish: "+strFinish+'\n');
          
          if (tpStartTp.tfCrossed() && tpGoalTp.tfCrossed()) {
            // For example, t = 5,025,000 ms gives h = 1 with 1,425,000 left, then m = 23 with
            // 45,000 left, then s = 45, printed as 01:23:45.
            double t = tpGoalTp.msTimeFirstCrossing()
                - tpStartTp.msTimeLastCrossing();
            int h, m, s;
            h=(int)(t/60/60/1000);
            t = t - h*60.0*60*1000;
            m=(int)(t/60/1000);
            t = t - m*60.0*1000;
            s=(int)(t/1000);
            
            final java.text.NumberFormat nf = java.text.NumberFormat
                .getIntegerInstance();
            
            nf.setMinimumIntegerDigits(2);
            
            sb.append("Duration = "+nf.format(h)+":"+nf.format(m)+":"+nf.format(s)+'\n');
          }
          sb.append("\nTrack Results\n\n");
          
          // Each turnpoint from the start onward prints "success" if crossed, or else its closest
          // distance rounded half up, so 1099.6 prints 1100.
          vi = lstTask.listIterator(4);
          while (vi.hasNext()) {
            tpCurrentTp = (Turnpoint) vi.next();
  
            sb.append(tpCurrentTp.sDesc06());
            if (tpCurrentTp.tfCrossed()) {
              sb.append("  success\n");
            } else {
              sb.append("   "+(long)(tpCurrentTp.getDblClosestDistance()+0.5)+"\n");
            }
          }
        }
      
        // The last position is always the final track element, whatever the start cutoff; easting
        // and northing are truncated to whole units.
        ptTrack = (GpsPoint) lstTrack.lastElement();
        sb.append("\nLast Position\n");
        sb.append(ptTrack.strTime()+"\n");
        sb.append((long)ptTrack.easting()+"\n");
        sb.append((long)ptTrack.northing()+"\n");
    
        // strInfo is kept so that runnable can post the same text again without rescoring.
        strInfo = sb.toString();
    
        if (pnlInfo != null) {
          pnlInfo.setText(strInfo);
        }
      }
    }
    
    // Reached only when the track is non-empty, after the info text has been rebuilt.
    getPnlTrack().fitTask();
    return;
  }
  /**
   * Sets the info area from the last built strInfo; it does no scoring of its own.
   */
  protected Runnable runnable = new Runnable() {
    public void run() {
      
      if (pnlInfo != null) {
        pnlInfo.setText(strInfo);
      }
    }
  };

  /** check for crossing and set Distance crossed**/
  public void checkCrossing(final Turnpoint vi, final GpsLine line, final boolean tfExtrapolate) {
    final Intersection X = new Intersection();
  
    if (tfExtrapolate) {
      X.calcTurnpointExtrapolate(vi, line);
    } else {
      X.calcTurnpointInterpolate(vi, line);
    }
    if (vi.tfCrossed()) {
      if (X.tfIntersect1) {
        if (vi.msTimeFirstCrossing()>X.t1 )
        vi.setMsTimeFirstCrossing(X.t1);
          
        if (vi.msTimeLastCrossing()<X.t1) 
        vi.setMsTimeLastCrossing(X.t1);
      }
      if (X.tfIntersect2) {
        if (vi.msTimeFirstCrossing()>X.t2) vi.setMsTimeFirstCrossing(X.t2);
        if (vi.msTimeLastCrossing()<X.t2) vi.setMsTimeLastCrossing(X.t2);
      }
      
    } else if (X.tfIntersect1) {
      // it certainly intersects.. record when.
      vi.setTfCrossed(true);
      vi.setDblClosestDistance(0);
      vi.setMsTimeFirstCrossing(X.t1);
      // With both hits, t1 becomes the first crossing and t2 the last; with only t1, both are t1.
      vi.setMsTimeLastCrossing( (X.tfIntersect2) ? X.t2 : X.t1);
    } else if (X.tfIntersect2) {
      vi.setTfCrossed(true);
      vi.setDblClosestDistance(0);
      vi.setMsTimeFirstCrossing(X.t2);
      vi.setMsTimeLastCrossing(X.t2);
    }
  
    if (X.tfIntersect1) {
  
    }
  
    if (X.tfIntersect2) {
  
    }
    return;
  }

  	/**
  	 * Stored by the read methods and exposed through getTheProgressBar.
  	 */
  	JProgressBar theProgressBar;
  
		/**
		 * Fresh track and waypoint containers are created and given to the panel before
		 * connecting, so the panel and this object hold the same objects. The task list is left as
		 * it is. A failure to open is printed and swallowed, and the method returns normally.
		 */
		public void doReadGps(final GpsSerial theGpsSerial, final JProgressBar theProgressBar, final String strSerialPort)  {
		  
		  this.theProgressBar = theProgressBar;
		  
		  lstTrack = new Vector();
		  mapWaypoint = new TreeMap();
		  
		  if (pnlTrack != null) {
		    pnlTrack.setTrackLog(lstTrack);
		    pnlTrack.setWaypoints(mapWaypoint);
		  }
			this.theGpsSerial = theGpsSerial;
		  try {
		    this.theGpsSerial.openConnection();
		  } catch (Exception e) {
		    System.out.println("Error opening connection to GPS");
		    e.printStackTrace();
		  }
		  
		}

  /**
   * Like doReadGps, but it also replaces the task list and sets the reader's read-task flag before
   * opening the connection.
   */
  public void doReadGpsTask(final GpsSerial theGpsSerial, final JProgressBar theProgressBar, final String strSerialPort)  {
    
    this.theProgressBar = theProgressBar;
    
    lstTask = new Vector();
    lstTrack = new Vector();
    mapWaypoint = new TreeMap();
    
    if (pnlTrack != null) {
      pnlTrack.setTrackLog(lstTrack);
      pnlTrack.setWaypoints(mapWaypoint);
    }
    this.theGpsSerial = theGpsSerial;
    this.theGpsSerial.setTfReadTask(true);
    try {
      this.theGpsSerial.openConnection();
    } catch (Exception e) {
      System.out.println("Error opening connection to GPS");
      e.printStackTrace();
    }
    
  }
	
	/**
	 * Each of these read methods builds a serial reader bound to this RaceTrack and passes it to
	 * the matching doRead method.
	 */
	public void doReadGarmin(final JProgressBar theProgressBar, final String strSerialPort) {
    doReadGps(new GarminSerial(this), theProgressBar, strSerialPort);
	}

	public void doReadGalileo(final JProgressBar theProgressBar, final String strSerialPort) {
    doReadGps(new BraunigerSerial(this), theProgressBar, strSerialPort);
  }
	
	public void doReadMlr(final JProgressBar theProgressBar, final String strSerialPort) {
    doReadGps(new MlrSerial(this), theProgressBar, strSerialPort);
	}
	
	public void doReadGarminTask(final JProgressBar theProgressBar, final String strSerialPort) {
    doReadGpsTask(new GarminSerial(this), theProgressBar, strSerialPort);
	}
	
	
	
	// Getters and setters ---------------------
	public JProgressBar getTheProgressBar () {
		return theProgressBar;
	}
	public void setTheProgressBar (final JProgressBar pb) {
		theProgressBar = pb;
	}
  
  
}
