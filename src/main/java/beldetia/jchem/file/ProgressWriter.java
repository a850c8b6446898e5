package beldetia.jchem.file;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Tracks a progress value between min and max, estimates remaining time from elapsed time, and
 * routes log messages to registered loggers.
 */
public class ProgressWriter {
	private ArrayList loggerList  = new ArrayList();
	
	public final static int ERROR = 0;
	public final static int WARNING = 1;
	public final static int INFO = 2;
	private long v;
	protected long min, max;
	protected String note; //note of the progress
	protected String text = ""; //text of the progress


	public void addLogger(Logger logger) {
		loggerList.add(logger);
	}
	
	public void log(int severity,String message, Throwable t) {
		// With no loggers registered, messages go to standard error, with the stack trace if one
		// is given.
		if (loggerList.size() == 0) {
			System.err.println(message);
			if(t != null) t.printStackTrace();
		} else {
			Iterator iter = loggerList.iterator();
			while(iter.hasNext()) {
				Logger logger = (Logger) iter.next();
				logger.addMessage(severity,message,t);
			}
		}
	}
	
	public interface Logger {
		public void addMessage(int severity,String message, Throwable t);
	}
	
	private static final long SECOND = 1000;
	private static final long MINUTE = 60*SECOND;
	private static final long HOUR = 60*MINUTE;
	private static final long DAY = 24*HOUR;
	
	private long T0;					   //initial time value
								 		   //when the progress was initialized
	/**
	 * Expected time var in ms. 0 if time expectation is out of range.
	 */
	private long tExp = 0;
	/**
	 * Remaining time split into parts: seconds under a minute, minutes under an hour, hours under
	 * a day, and whole days.
	 */
	private long remSeconds,remMinutes,remHours,remDays;
	/**
	 * Whole totals of the estimate in each unit, not remainders; e.g. 150000 ms gives minutes 2
	 * and seconds 150.
	 */
	long days,hours,minutes,seconds;
	   /**
		* Remaining time formatted to a String.
		*/   
	private String tExpText = " ";
	private boolean canceled = false;
	
	
	/**
	* Creates new ProgressWriter for indicating
	* the progress of specified task.
	* 
	* @param note the textual information of the progress
	* @param min  minimum of progress value
	* @param max  maximum of progress value
	*/
	public ProgressWriter(String note,long min,long max)
	{
	  this.min = min;
	  this.max = max;
	  this.v = min;
	  this.note = note;
	  T0 = System.currentTimeMillis();	  
	}
	
 
 
	/**
	 * Returns the actual value of the progress. 
	 * @return the actual value of the progress monitor
	 */
	public long getProgress()
	{
	  return v;
	}
	
	/**
	 * Sets actual value of progress monitor to the <i>nv</i>
	 * new value. If actual value out of (min..max) range, time
	 * expectation variable will be set to 0.
	 * 
	 * @param nv new actual value of the monitor
	 */
	public void setProgress(long nv)
	{
	  this.v = nv;
	  // At or beyond either bound the estimate is dropped, so getExpTimeString shows a blank until
	  // calcExpTime runs again.
	  if(v<=min || v>=max) tExp = 0;
	}
	
  
	/**
	 * Called when executing the task is finished; does nothing here.
	 */
	public void close()
	{
  
	}
  
	/**
	* Gets minimum of the progress value.
	* @return minimum of the progress value
	*/
	public long getMinimum()
	{
	  return min;
	}


	/**
	 * Sets the min parameter.
	 *
	 * @param m new min
	 */
	public void setMinimum(long m)
	{
	  min = m;
	}
	
	  /**
	 * Gets maximum of the progress value
	 * @return maximum of the progress value
	 */
	public long getMaximum()
	{
	  return max;
	}
	
 
   /**
	* Sets the maximum of the progress value to <i>m</i>
	* @param m new maximum of the progress value
	*/
	public void setMaximum(long m)
	{
	  max = m;
	}
  
  
	/**
	 * Sets actual message text.
	 */
	public void setText(String text)
	{
		this.text = text;
	}
  
	/**
	 * Returns the actual message text.
	 * @return actual message text
	 */
	public String getText()
	{
		return text;
	}
  
	/**
	 * Sets the note of this progress to the given <i>note</i> value.
	 */
	public void setNote(String note)
	{
		this.note = note;
	}
	
	/**
	 * Returns note of this progress monitor.
	 * @return the note of the progress
	 */
	public String getNote()
	{
		return note;
	}
  

	/**
	* Returns the seconds part of the estimated remaining time if
	* it can be estimated. Otherwise returns 0.
	* @return the seconds part of the estimated remaining time
	*/
	public long getRemainingSeconds()
	{
		return remSeconds;
	}
  

	/**
	* Returns the minutes part of the estimated remaining time if
	* it can be estimated. Otherwise returns 0.
	* @return the minutes part of the estimated remaining time
	*/
	public long getRemainingMinutes()
	{
		return remMinutes;
	}
	  

	/**
	* Returns the hours part of the estimated remaining time if
	* it can be estimated. Otherwise returns 0.
	* @return the hours part of the estimated remaining time
	*/
	public long getRemainingHours()
	{
	return remHours;
	}


	/**
	* Returns the days of the estimated remaining time if
	* it can be estimated. Otherwise returns 0.
	* @return the days of the estimated remaining time
	*/
	public long getRemainingDays()
	{
		return remDays;
	}
  
	/**
	* Returns the expected remaining time of the process as text.
	*/
	public String getExpTimeString()
	{
		// The estimate is refreshed on every call, so this text reflects the current value and
		// clock.
		calcExpTime();
	       
		if(tExp == 0) 
		{
			tExpText = " ";
		}
	    else 
		{
		
			// Under two minutes only total seconds show; under two hours total minutes plus
			// leftover seconds; under two days total hours plus leftover minutes; beyond that days
			// and hours. E.g. 150000 ms prints "2 minutes 30 seconds".
			if(tExp<2*MINUTE)
			{
				tExpText = seconds+" seconds";
			}
			else if(tExp<2*HOUR)
			{
				tExpText = minutes+" minutes "+ getRemainingSeconds()+" seconds";
			}
			else if(tExp<2*DAY)
			{
				tExpText = hours+" hours "+getRemainingMinutes()+" minutes";
			}
			else
			{
				tExpText = getRemainingDays()+" days "+getRemainingHours()+" hours";
			}
	  
			tExpText = "Remaining time: "+tExpText;
		}
		return tExpText;
	}


	/**
	*Calculates the expected remaining time in second, minute, hour and day parts.
	*/
	public void calcExpTime()
	{
		long now = System.currentTimeMillis();
		long tElapsed = (long)(now-T0);
    
		// One item is counted as still running, so max minus v minus 1 remain. E.g. min 0, max
		// 100, v 25 after 10000 ms gives 74/25 × 10000 = 29600 ms.
		long countAhead = max-v-1;
		long counted = v-min;
		// Nothing counted yet means no rate, so the estimate is zero rather than dividing by zero.
		if(counted>0)
		{
			// Double arithmetic keeps the ratio fractional before the cast truncates to whole
			// milliseconds.
			tExp = (long)(tElapsed*((countAhead)/(double)(counted)));
    
			days = tExp/DAY;
			hours = tExp/HOUR;
			minutes = tExp/MINUTE;
			seconds = tExp/SECOND;
    
			// Each remainder subtracts the next larger unit's total, e.g. 29600 ms gives 29
			// seconds, 0 minutes.
			remSeconds = seconds-minutes*60L;
			remMinutes = minutes-hours*60L;
			remHours = hours-days*24L;
			remDays = days;
		}
		else
		{
			tExp = 0;
			remSeconds = 0;
			remMinutes = 0;
			remHours = 0;
			remDays = 0;
		}
	}

	/**
	 * Whether this progress has been cancelled.
	 *
	 */
	public boolean isCanceled()
	{
		return canceled;
	}
	

	/**
	 * Sets the canceled flag of this progress . 
	 * @param value new value of the canceled flag
	 */
	public void setCanceled(boolean value)
	{
		this.canceled = value;
	}
	
  
	/**
	 * Resets the progress for a repeated task.
	 */
	public void reset()
	{
		// Restarting the clock keeps time from the earlier run out of the new estimate; min and
		// max stay as they are.
		T0 = System.currentTimeMillis();
		this.remSeconds = 0;
		this.remMinutes = 0;
		this.remHours = 0;
		this.remDays = 0;
		this.days = 0;
		this.hours = 0;
		this.minutes = 0;
		this.seconds = 0;
		this.v = min;
	}
 
}
