/*
 * Applet that runs a server-side upgrade from the browser, styled by optional BGCOLOR and FGCOLOR
 * parameters. It shows a state label, a progress label and an Abort button, and then starts a
 * worker thread that works through its steps in order. The steps are an optional dial-up request,
 * a download request for each configured file, polling of each file's length until it reaches the
 * expected size, and the post-download CGIs. After those it reports Done or Aborted, hangs up,
 * shows the server log if there is one, and requests an Apache restart. The shared flag
 * stop_ething is set by the Abort button and by failed steps, and the worker checks it before each
 * download, poll and post step.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

public class Updater extends Applet implements ActionListener {

    /**
     * Source and destination of the current download; filename is reused later for the name of
     * each post-download CGI.
     */
    public String filename, filename_dst;
    public Label state_label = new Label("",Label.CENTER);
    public Label progress_label = new Label("",Label.CENTER);
    public Button button = new Button("Abort");
    /**
     * Expected size of the current file from DNLOADLEN_x; the poll loop runs until the server
     * reports at least this many.
     */
    public int filelen;
    /**
     * Set to 1 to stop; it is written by both the event thread (Abort) and the worker, so it is
     * volatile.
     */
    public volatile int stop_ething = 0;
    public Panel pan;
    public Color myBgColor = Color.white;
    public Color myFgColor = Color.black;
    /**
     * From DIALUP: 1 connects at the start and hangs up at the end, 2 only hangs up at the end.
     */
    public int isDialup = 0;
    /**
     * While this is 1, the dot animator thread keeps running.
     */
    public volatile int doPoints = 0;
    public Dialog logWindowStuff;
    public TextArea logWindowTA = new TextArea();
    public Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    public Updater mySelf = this;

    public void init()
    {
	if(getParameter("BGCOLOR") != null) {
		// Drops the first character and parses the rest as hex RGB, e.g. "#FF0000" gives 0xFF0000,
		// which is red.
		myBgColor = new Color( Integer.valueOf(getParameter("BGCOLOR").substring(1), 16).intValue() );
	}
	if(getParameter("FGCOLOR") != null) {
		myFgColor = new Color( Integer.valueOf(getParameter("FGCOLOR").substring(1), 16).intValue() );
	}

    	button.setEnabled(true);

	setBackground(myBgColor);
	setForeground(myFgColor);

	setFont(new Font("arial",Font.BOLD,12));
	// Three rows: the state label, the progress label, and the panel holding the button.
	setLayout(new GridLayout(3,1));
	state_label.setBackground(myBgColor); state_label.setForeground(myFgColor);
	progress_label.setBackground(myBgColor); progress_label.setForeground(myFgColor);

	add(state_label);
	add(progress_label);
	pan = new Panel();
	pan.setBackground(myBgColor);
	pan.setForeground(myFgColor);
	button.setActionCommand("butpres");
	button.addActionListener(this);
	pan.add(button);
	add(pan);

	// All network steps run one after another on this thread, so the applet's own threads are not
	// blocked while requests wait.
	new Thread() {
    	public void run() {
    	int x, y;

	if(getParameter("DIALUP") != null)
		isDialup = Integer.parseInt(getParameter("DIALUP"));

	// Here we do a DIALUP if necessary
	if(isDialup == 1) {
	state_label.setText("Connecting to ISP");
	doPoints = 1;
	progress_label.setText("");
	// animate progress dots while connecting
	new Thread() { 
	    public void run() {
		while(doPoints==1) {
			// Adds ". " every 500 ms and clears after four dots: "", ". ", and so on up to ". . .
			// . " (length 8), then "" again.
			if(progress_label.getText().length() < 8)
				progress_label.setText(progress_label.getText() + ". ");
			else
				progress_label.setText("");
    			try {
        			Thread.sleep(500);
    			} catch (Exception e) { }
		}
	   }
	}.start();

	try
	{
     		URL url = new URL("http://"+getCodeBase().getHost()+"/cgi-bin/updialup.sh");
		URLConnection connection = url.openConnection();

		BufferedReader response = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		String curLine;
		// Assumes failure before reading; only a line starting with DOK clears the flag, so an
		// empty or DERROR reply stops the upgrade.
		stop_ething = 1;
		while ((curLine = response.readLine()) != null)
		{
			if(curLine.startsWith("DERROR")) {
				progress_label.setText("Cannot connect to ISP!");
			}
			if(curLine.startsWith("DOK")) {
				progress_label.setText("Connected to ISP!");
				stop_ething=0;
			}
		}
	    	// Stops the animator before the 2 s pause so the result message stays visible.
	    	doPoints = 0;
		Thread.sleep(2000);

		response.close();
	}
	catch (Exception e)
	{
	    System.err.println("Error: " + e);
	    stop_ething = 1;
	}
	doPoints = 0;
	} // END DIALUP

	// download
	for(x=0;x<(Integer.parseInt(getParameter("NUMDNLOAD")));x++) {
	if(stop_ething == 1)
		break;
	// NUMDNLOAD and each DNLOADURL_x, DNLOADDST_x and DNLOADLEN_x parameter are read on every
	// pass, so they must be present and numeric where parsed.
	filename = getParameter("DNLOADURL_"+x);
	filename_dst = getParameter("DNLOADDST_"+x);
	filelen = Integer.parseInt(getParameter("DNLOADLEN_"+x));
	/* set start message */
	state_label.setText(getParameter("DNLOADMSG_"+x));
	/* rm log file */
	logWindowTA.setText("");
	try
	{
	     	// Posts "source destination" as one line to updater.cgi and reads the reply to its end
	     	// without using its content.
	     	URL url = new URL("http://"+getCodeBase().getHost()+"/cgi-bin/updater.cgi");
			URLConnection connection = url.openConnection();
			connection.setDoOutput(true);
			
		    	PrintWriter toServer =
		              new PrintWriter(connection.getOutputStream());
	
			// Send message to the server
			toServer.println(filename+" "+filename_dst);
	
		    	toServer.close();
	
			BufferedReader response = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String curLine;
			while ((curLine = response.readLine()) != null)
			{
							
			}
		
			response.close();
		}
		catch (Exception e)
		{
		    System.err.println("Error: " + e);
		    stop_ething = 1;
		}
	// poll the downloaded length until the file is complete
	for(y=0;y<filelen;) {
	    if(stop_ething == 1)
		break;
	    try
	    {
	     	URL url = new URL("http://"+getCodeBase().getHost()+"/cgi-bin/updater-len.cgi");
			URLConnection connection = url.openConnection();
			connection.setDoOutput(true);
			
		    	PrintWriter toServer =
		              new PrintWriter(connection.getOutputStream());
	
		    	toServer.println(filename_dst);
	
		    	toServer.close();
	
			BufferedReader response = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String curLine;
			while ((curLine = response.readLine()) != null)
			{
		    	 // If the reply has several lines, the last one sets the reported length.
		    	 y = Integer.parseInt(curLine);
			progress_label.setText(y+" / "+filelen);
			}

	    	    Thread.sleep(600);

		    response.close();
		}
	    catch (Exception e)
	    {
	    	// Poll errors do not set the stop flag; the loop waits 600 ms and retries until the
	    	// length is reached or Abort is pressed.
	    	System.err.println("Error: " + e);
	    	try { Thread.sleep(600); } catch (Exception e2) { }
	    }
	}
	progress_label.setText("...");
	}

	// process after download
	for(x=0;x<(Integer.parseInt(getParameter("NUMAFTERCGI")));x++) {
	if(stop_ething == 1)
		break;

        // Abort is disabled once post-processing begins, so these steps cannot be stopped from the
        // button.
        button.setEnabled(false);

	filename = getParameter("AFTERCGI_"+x);
	state_label.setText(getParameter("AFTERMSG_"+x));
	progress_label.setText("...");

	try
	{
	     	URL url = new URL("http://"+getCodeBase().getHost()+"/cgi-bin/"+filename);
		URLConnection connection = url.openConnection();

		BufferedReader response = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		String curLine;
		// Same rule as the dial-up step: only a line starting with UPDATEOK clears the flag.
		stop_ething = 1;
		while ((curLine = response.readLine()) != null)
		{
			if(curLine.startsWith("ERROR")) {
				progress_label.setText(getParameter("CGIERRSTRING"));
			}
			if(curLine.startsWith("UPDATEOK")) {
				progress_label.setText(getParameter("CGIOKSTRING"));
				stop_ething = 0;
			}
		}
	    Thread.sleep(2000);

		response.close();
	}
	catch (Exception e)
	{
	    System.err.println("Error: " + e);
	    stop_ething = 1;
	}
	}

	state_label.setText("");
	   // Removes the button panel because no step can be aborted any more.
	   remove(pan);
	   repaint();
	// stop_ething is 0 only if no abort was pressed and every dial-up, download or post-download
	// request that ran ended in success.
	if(stop_ething==0)
		progress_label.setText("Upgrade Done!");
	else
		progress_label.setText("Upgrade Aborted!");

	// downdialup
	if(isDialup == 1 || isDialup == 2) {
	// Hang-up runs whether the upgrade succeeded or not; its reply is read but ignored.
	try
	{
     		URL url = new URL("http://"+getCodeBase().getHost()+"/cgi-bin/downdialup.sh");
		URLConnection connection = url.openConnection();

		BufferedReader response = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		String curLine;
		while ((curLine = response.readLine()) != null)
		{
			if(curLine.startsWith("DOK")) {
			}
		}
		response.close();
	}
	catch (Exception e)
	{
	    System.err.println("Error: " + e);
	}
	} // END DIALUP

	// view updater.cgi.log
	if(stop_ething==0) {
	try
	{
     		// The log is fetched only after success; each line goes into logWindowTA, which each
     		// download step cleared first.
     		URL url = new URL("http://"+getCodeBase().getHost()+"/cgi-bin/updater-log.cgi");
		URLConnection connection = url.openConnection();

		BufferedReader response = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		String curLine;
		int logLines=0;
		while ((curLine = response.readLine()) != null)
		{
			logLines++;
			logWindowTA.append(curLine+"\n");
		}
		// The dialog opens only if the log has at least one line; it is non-modal, so the worker
		// goes on to the restart request.
		if(logLines > 0) {
	   	GridBagConstraints d = new GridBagConstraints();
		   logWindowStuff = new Dialog ( new Frame(), "Warning", false );
		   logWindowStuff.setLayout(new GridBagLayout());
		   // Leaves a 100 px margin left and right and centres the 300 px height, e.g. a screen
		   // 768 px high gives y = 234.
		   logWindowStuff.setBounds(100,screenSize.height/2-150,screenSize.width-200,300);
		   logWindowStuff.setBackground(myBgColor);
		   logWindowStuff.setForeground(myFgColor);

		   // text area
		   d.gridx = 0;
		   d.gridy = 0;
		   d.gridwidth = 1;
		   d.gridheight = 1;
		   d.fill = GridBagConstraints.BOTH;
		   d.anchor = GridBagConstraints.NORTH;
		   d.weightx = 1;
		   d.weighty = 1;
		   logWindowTA.setForeground(Color.black);
		   logWindowTA.setBackground(Color.white);
		   logWindowTA.setEditable(false);
		   logWindowStuff.add(logWindowTA,d);

		   Panel panCW = new Panel();
		   Button OKCW = new Button("Close");
		   OKCW.setForeground(myFgColor);
		   OKCW.setBackground(myBgColor);
		   OKCW.setActionCommand("logCW");
		   // mySelf is used because inside the anonymous Thread, this means the thread; Close then
		   // reaches actionPerformed.
		   OKCW.addActionListener(mySelf);
		   panCW.add(OKCW);
		   // actual button
		   d.gridx = 0;
		   d.gridy = 1;
		   d.gridwidth = 1;
		   d.gridheight = 1;
		   d.fill = GridBagConstraints.HORIZONTAL;
		   d.anchor = GridBagConstraints.NORTH;
		   d.weightx = 0;
		   d.weighty = 0;
		   logWindowStuff.add(panCW,d);

		     logWindowStuff.setVisible(true);
		}
		response.close();
	}
	catch (Exception e)
	{
	    System.err.println("Error: " + e);
	}
	} // end view updater log

	// Clears the animation flag again in case an earlier path left it set.
	doPoints = 0;

	// Restart apache
	try
	{
     		// The restart is requested in every outcome; errors are only printed.
     		URL url = new URL("http://"+getCodeBase().getHost()+"/cgi-bin/apache-restart.cgi");
		URLConnection connection = url.openConnection();

		BufferedReader response = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		String curLine;
		while ((curLine = response.readLine()) != null)
		{
		}
		response.close();
	}
	catch (Exception e)
	{
	    System.err.println("APRestart Error: " + e);
	}

	} // end of run
	}.start();

   }

    /**
     * Abort only raises the stop flag, and the worker stops at its next check; Close hides the log
     * dialog.
     */
    public void actionPerformed(ActionEvent e) {
	if(e.getActionCommand() == "butpres") { stop_ething=1; }
	else if(e.getActionCommand() == "logCW") { logWindowStuff.setVisible(false); }
    }
}
