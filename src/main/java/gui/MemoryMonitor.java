/*
 * Reads the JVM heap sizes from Runtime and paints them as a two-coloured bar and a scrolling line
 * graph. A low-priority thread started by Surface.start calls repaint every sleepAmount
 * milliseconds. Each paint takes one new sample and appends it to usedHistory, so the graph
 * advances once per paint, including repaints from other causes. The loop in run keeps going only
 * while the thread field still holds the running thread.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Shows the Java heap in use: a bar of used against allocated memory and a
 * graph of the memory in use over time (after the Java2D demo MemoryMonitor).
 * surf.start() starts the sampling thread (a daemon), which redraws the
 * panel once a second while it is showing.
 */
public class MemoryMonitor extends JPanel {
    public Surface surf;

    public MemoryMonitor() {
        setLayout(new BorderLayout());
        add(surf = new Surface());
    }

    public class Surface extends JPanel implements Runnable {
        public Thread thread;
        public long sleepAmount = 1000;
        float[] usedHistory = new float[0];   // fraction of the allocated heap in use, oldest first
        /**
         * Count of valid samples at the front of usedHistory; the newest is at numPoints - 1.
         */
        int numPoints = 0;
        Runtime r = Runtime.getRuntime();
        Font font = new Font("Times New Roman", Font.PLAIN, 11);
        Color graphColor = new Color(46, 139, 87);
        Color mfColor = new Color(0, 100, 0);

        public Surface() {
            setBackground(Color.black);
            setPreferredSize(new Dimension(135, 80));
        }

        public void paint(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            int w = getWidth();
            int h = getHeight();
            g2.setBackground(getBackground());
            g2.clearRect(0, 0, w, h);
            g2.setFont(font);
            FontMetrics fm = g2.getFontMetrics();
            int ascent = fm.getAscent();
            int descent = fm.getDescent();

            float freeMemory = (float) r.freeMemory();
            float totalMemory = (float) r.totalMemory();
            float usedMemory = totalMemory - freeMemory;

            // heap sizes as text
            g2.setColor(Color.green);
            g2.drawString(String.valueOf((int) totalMemory / 1024) + "K allocated", 4.0f, (float) ascent + 0.5f);
            g2.drawString(String.valueOf((int) usedMemory / 1024) + "K used", 4.0f, h - descent);

            // bar of used memory
            float top = ascent + descent;
            // The bar fills the height between the top and bottom text lines; if the panel is too
            // short for that, painting stops after the text.
            float barHeight = h - 2 * top;
            if (barHeight <= 0) return;
            // For example, barHeight 50 and 40% of the allocated heap in use give 20 px of green
            // at the bottom and 30 px of dark green above it.
            int usedHeight = (int) (barHeight * usedMemory / totalMemory);
            g2.setColor(mfColor);
            g2.fillRect(5, (int) top, 20, (int) barHeight - usedHeight);
            g2.setColor(Color.green);
            g2.fillRect(5, (int) (top + barHeight) - usedHeight, 20, usedHeight);

            // graph of the memory used over time
            int graphX = 30;
            int graphW = w - graphX - 5;
            if (graphW <= 0) return;
            // When the width changes, the newest samples are kept: with 100 samples and a new
            // width of 60, samples 40 to 99 move to the front.
            if (usedHistory.length != graphW) {
                float[] resized = new float[graphW];
                int keep = Math.min(numPoints, graphW);
                System.arraycopy(usedHistory, numPoints - keep, resized, 0, keep);
                usedHistory = resized;
                numPoints = keep;
            }
            g2.setColor(graphColor);
            g2.drawRect(graphX, (int) top, graphW, (int) barHeight);
            // A full buffer shifts left by one, dropping the oldest sample, so there is room for
            // the new one.
            if (numPoints == graphW) {
                System.arraycopy(usedHistory, 1, usedHistory, 0, graphW - 1);
                numPoints--;
            }
            usedHistory[numPoints++] = usedMemory / totalMemory;
            g2.setColor(Color.yellow);
            for (int i = 1; i < numPoints; i++) {
                // A fraction of 0 maps to the bottom of the bar and 1 to its top.
                int y0 = (int) (top + barHeight * (1.0f - usedHistory[i - 1]));
                int y1 = (int) (top + barHeight * (1.0f - usedHistory[i]));
                g2.drawLine(graphX + i - 1, y0, graphX + i, y1);
            }
        }

        public void start() {
            // Calling start again while a thread runs does nothing.
            if (thread != null && thread.isAlive()) return;
            thread = new Thread(this, "MemoryMonitor");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.setDaemon(true);
            thread.start();
        }

        public void run() {
            Thread me = Thread.currentThread();
            try {
                // Setting thread to any other value, or interrupting the thread, ends the loop.
                while (thread == me) {
                    if (isShowing()) repaint();
                    Thread.sleep(sleepAmount);
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
