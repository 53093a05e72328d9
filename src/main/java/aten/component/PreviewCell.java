/*
 * Black panel that paints one preview image scaled to its inner area and a two-digit number. The
 * number is green with the bound port's index, or red with the cell's own index when unbound.
 * Frame bytes pass through decodeFrame into a static pixel buffer, then setPixels copies them into
 * a reusable image. A click on a bound cell calls reconnectSource.
 */
package aten.component;

import aten.CC2000Agent.CC2000Agent;
import aten.CC2000Agent.DeviceClientManager;
import aten.CC2000Agent.PortBinding;
import aten.ByteUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class PreviewCell extends JPanel
{
	int index = 0;
	BufferedImage image = null;
	PortBinding source = null;
	
	/**
	 * Shared by every cell. Its 1,920,000 entries exactly fit the 1600x1200 cap in decodeFrame.
	 */
	public static int[] pixelBuffer = new int[1920*1000];
	
	public static int margin = 1;
	
	
	
	public PreviewCell()
	{
		initCell();
	}
	
	
	public PreviewCell(int idx)
	{
		this.index = idx;
		
		initCell();
	}
	
	private void initCell()
	{
		this.setBackground(Color.BLACK);
		addMouseListener((new PreviewCellClickListener(this)));
	}
	
	/**
	 * Leaves view mode, then connects to the bound port's dongle, or to the manager's current port
	 * when unbound. The main frame is visible only around the connect calls.
	 */
	public void reconnectSource()
	{
		DeviceClientManager.getInstance().setViewMode(false);
		DeviceClientManager.getInstance().updateView(false);
		CC2000Agent.frameManager.setMainVisible(true);
		
		
		if(source != null)
		{
			
			DeviceClientManager.getInstance().setDevicePort(source.getPort());
			DeviceClientManager.getInstance().connectByDongleId(source.getPort().dongleId,null);	
		}
		else
		{
			
			CC2000Agent.frameManager.setStatusText("Change port ...");	
				
			DeviceClientManager.getInstance().setDevicePort(DeviceClientManager.getInstance().getCurrentPortEntry().getPort());
				
			DeviceClientManager.getInstance().connectByDongleId(DeviceClientManager.getInstance().getCurrentDongleId(),null);
		}
		
		CC2000Agent.frameManager.setMainVisible(false);
	}
	
	
	
	
	public void decodeFrame(byte[] data, int offset, int cnt)
	{
		// Width and height are read as ints at offset and offset+4, and pixels from offset+24. For
		// example, a 320x240 frame needs cnt-8 of at least 307,200 bytes.
		if(data.length < (offset + cnt)) return;
		
		
		int wo = ByteUtil.readInt(data, offset);
		int ho = ByteUtil.readInt(data, offset + 4);
		
		int cnt1 = cnt - 8;
		
		if(cnt1  < (wo*ho*4)) return;
		if((wo >1600) || (ho > 1200))
		{
			CC2000Agent.log("w="+wo+", h="+ho);
			return;
		}
		
		// A zero or negative size clears the image, so only the number is painted.
		if(wo> 0 && ho>0)
		{
			
			int offset1 = offset + 8 + 16;
			
			ByteUtil.readPixels(data, offset1, pixelBuffer, wo*ho);
			
			this.setPixels(pixelBuffer, wo, ho);
		}
		else
		{
			image = null;
			this.repaint();
			
		}
	}
	
	public void setPixels(int[] pixels, int w, int h)
	{
		
		// A new image is allocated only when the size changes; same-size frames reuse it.
		if(image == null || image.getWidth() != w || image.getHeight() != h)
		{
			image = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
		}
		
		image.setRGB(0,0,w,h,pixels,0,w);
		
		
		
		this.repaint();
	}
	
	public void paint(Graphics g)
	{
		super.paint(g);
		
		if(this.image != null && source!= null)
		{
			synchronized(this.image)
			{
				Graphics2D g2D = (Graphics2D) g;
				
				int w = (this.getWidth() - 2*margin);
				int h = (this.getHeight() - 2*margin);
				
				int wo = image.getWidth();
				int ho = image.getHeight();
				
				// For example, a 640x480 image in a 162x122 cell is scaled to 160x120 and drawn at
				// (1,1).
				if(wo != w || ho!= h)
				{
					Image img1 = image.getScaledInstance(w,h,Image.SCALE_SMOOTH);
					g2D.drawImage(img1,margin,margin,this);
				}
				else
				{
					g2D.drawImage(image,margin,margin,this);	
				}
			
			
			}
		}
		
		g.setColor(Color.green);
		
		
		int idx = index+1;
		
		if(source == null)
		{
			g.setColor(Color.red);
		}
		else
		{
			idx = source.getIndex() + 1;
		}
		
		
		String str = ""+idx;
		
		
		// Pads to two digits, so index 4 shows as 05.
		if(idx < 10)
		{
			str = "0" + str;
		}
		
		
		g.drawString(str,5,15);
	}
	
	
	
	public void setSource(PortBinding source)
	{
		this.source = source;
		
		
		if(this.source != null)
		{
			setToolTipText(source.getPort().description);	
		}
		
	}
	
	public void clearCell()
	{
		this.image = null;
		this.source = null;
		setToolTipText("");
	}
	
	public Point getToolTipLocation(MouseEvent event)
	{
		return new Point(20,40);
	}

}
