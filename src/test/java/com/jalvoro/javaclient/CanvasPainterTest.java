package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class CanvasPainterTest {

	@Test
	void drawsTheSourcePartOfTheFrameAtTheOriginOrStretched() {
		DisplayScaler scaler = new DisplayScaler();
		CanvasPainter painter = new CanvasPainter(9312);
		painter.setup(scaler, AppContext.forTarget(9312).getSettings());
		scaler.setRenderer(painter);
		scaler.setResolution(40, 20);
		CanvasPanel canvas = new CanvasPanel(painter);
		painter.attach(canvas);
		canvas.setSize(80, 40);

		Graphics g = painter.getImage().getGraphics();
		g.setColor(Color.green);
		g.fillRect(0, 0, 1920, 1200);
		g.setColor(Color.red);
		g.fillRect(0, 0, 20, 20);
		g.setColor(Color.blue);
		g.fillRect(20, 0, 20, 20);

		BufferedImage out = render(canvas);
		assertEquals(Color.red.getRGB(), out.getRGB(10, 10));
		assertEquals(Color.blue.getRGB(), out.getRGB(30, 10));
		assertEquals(Color.black.getRGB(), out.getRGB(60, 10), "nothing past the source size");
		assertEquals(Color.black.getRGB(), out.getRGB(10, 30));

		canvas.setOrigin(20, 0);
		assertEquals(Color.blue.getRGB(), render(canvas).getRGB(10, 10));

		canvas.setOrigin(0, 0);
		scaler.setAutoScale(true);
		out = render(canvas);
		assertEquals(Color.red.getRGB(), out.getRGB(30, 30));
		assertEquals(Color.blue.getRGB(), out.getRGB(50, 30));
		assertEquals(Color.blue.getRGB(), out.getRGB(79, 39));
	}

	static BufferedImage render(CanvasPanel canvas) {
		BufferedImage out = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
		canvas.paint(out.getGraphics());
		return out;
	}
}
