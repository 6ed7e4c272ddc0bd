package com.dortevan.et.bootstrap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.text.DecimalFormat;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Undecorated splash window with a byte-count label over a progress bar that this panel paints
 * behind it.
 */
public class ProgressPanel extends JPanel {

	static final DecimalFormat numberFormat = new DecimalFormat("###,###,###,###,###");

	private static Color accentColor = new Color(255, 102, 0);

	JFrame frame = new JFrame("Application launch");

	private JPanel barPanel = new JPanel();

	JLabel statusLabel;
	private long totalBytes = 0;
	private long downloadedBytes = 0;

	public ProgressPanel() {
		
		super();
		
		// create the progress-bar component
		barPanel.setMinimumSize(new Dimension(400, 40));
		barPanel.setPreferredSize(new Dimension(400, 40));
		// Transparent so the bar drawn in this panel's paintComponent shows through; child
		// components paint afterwards, keeping the label on top.
		barPanel.setOpaque(false);

		// create label to show status message text
		this.statusLabel = new JLabel("Downloading ...", SwingConstants.CENTER);
		this.statusLabel.setForeground(Color.BLACK);
		this.statusLabel.setMinimumSize(new Dimension(400, 30));
		this.statusLabel.setPreferredSize(new Dimension(400, 30));
		barPanel.add(this.statusLabel);

		// Create the splash panel to display the above progress-bar
		this.add(barPanel);
	}
	
	/**
	 * Resets the downloaded count, so call it before any addDownloadedBytes for that download.
	 */
	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
		this.downloadedBytes = 0;
		this.repaint();
	}
	
	public void addDownloadedBytes(long size) {
		this.downloadedBytes += size;
		// numberFormat groups digits, e.g. 1234567 as "1,234,567" with the default locale's
		// separator.
		this.statusLabel.setText("Downloading " + numberFormat.format(this.downloadedBytes) + " of " + numberFormat.format(this.totalBytes) + " bytes");
		this.repaint();
	}

	public void showLaunching() {
		
		// set the downloaded bytes to be the total bytes to display a
		// full progress bar; and notify user application is to be launched
		this.downloadedBytes = this.totalBytes;
		this.statusLabel.setText("Launching ...");
		this.repaint();
	}
	
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		// get the bounding box of the progress-bar
		int width = barPanel.getWidth();
		int height = barPanel.getHeight();
		
		// determine the progress length
		double progress = 0.0d;
		int progressWidth = 0; 
		// The totalBytes check keeps the bar empty while the total is unknown instead of dividing
		// by zero. With width 400 and 150 of 600 bytes, progress is 0.25 and the bar 100 px wide.
		if (downloadedBytes > 0 && totalBytes > 0) {
			progress =  (double)downloadedBytes / totalBytes;
			progressWidth = (int)(width * progress);
		}
		
		int x = barPanel.getX();
		int y = barPanel.getY();
		
		// reset the background
		g.setColor(this.frame.getBackground());
		g.fillRect(x, y, width, height);
		
		// fill accent area to show progress
		g.setColor(accentColor);
		if (downloadedBytes > 0) {
			// Starting one pixel in and narrowing by one leaves a one-pixel edge of background.
			g.fillRect(x+1, y+1, progressWidth-1, height-1);
		} 
	}

	public void showWindow() {
		this.frame.setUndecorated(true);
		this.frame.getContentPane().add(this);
		// pack sets the frame size, which the centering below needs.
		this.frame.pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		this.frame.setLocation((screenSize.width - this.frame.getWidth()) / 2,  (screenSize.height - this.frame.getHeight()) / 2);
		this.frame.setVisible(true);
	}

	public void hideWindow() {
		this.frame.setVisible(false);
	}

}
