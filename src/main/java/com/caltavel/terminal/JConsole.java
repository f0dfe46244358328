package com.caltavel.terminal;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The terminal's console: it keeps what the terminal prints and hands each command typed into it
 * to the terminal. Its window is made the first time it is shown, so a terminal runs without a
 * screen until then.
 */
public class JConsole {

	/** A console of this type hands each line to the terminal as soon as it is entered. */
	public static final int LINE = 1;

	private final int type;
	/**
	 * Everything ever printed, so a window made later starts with the whole history.
	 */
	private final StringBuffer text = new StringBuffer();
	private Terminal terminal;
	private JFrame frame;
	private JTextArea output;

	/**
	 * @param type the way commands are entered; LINE (1): one command a line
	 */
	public JConsole(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/** The terminal whose commands this console runs. */
	public void setTerminal(Terminal terminal) {
		this.terminal = terminal;
	}

	/**
	 * The buffer is written under the lock; the text area is only touched on the Swing event
	 * thread.
	 */
	public synchronized void println(final String line) {
		text.append(line).append('\n');
		// Until show() makes the window, output is null and lines go to the buffer alone.
		if (output != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					output.append(line + "\n");
				}
			});
		}
	}

	public synchronized String getText() {
		return text.toString();
	}

	/** Hands the command to the terminal and prints it with its answer. */
	public void enter(String command) {
		println("> " + command);
		if (terminal != null) {
			println(terminal.processCmd(command));
		}
	}

	/** Shows the console window, making it the first time. */
	public void show() {
		if (frame == null) {
			frame = new JFrame("Caltavel Console");
			frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			// The copy and the setting of output share println's lock, so each line lands once: in
			// the copy or in a later append.
			synchronized (this) {
				output = new JTextArea(text.toString(), 20, 80);
			}
			output.setEditable(false);
			output.setFont(new Font("Monospaced", Font.PLAIN, 12));
			final JTextField input = new JTextField();
			input.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String command = input.getText().trim();
					input.setText("");
					// Blank input is dropped, not handed to the terminal.
					if (command.length() > 0) {
						enter(command);
					}
				}
			});
			frame.getContentPane().add(new JScrollPane(output), BorderLayout.CENTER);
			frame.getContentPane().add(input, BorderLayout.SOUTH);
			frame.pack();
			frame.setLocationRelativeTo(null);
		}
		frame.setVisible(true);
		frame.toFront();
	}
}
