import com.caltavel.message.Message;
import com.caltavel.message.MessageQueue;
import com.caltavel.message.security.SecurityFactory;
import com.caltavel.transmitter.Transmitter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * The Terminal window class handles input, output, command execution, and
 * general listening needed between network peers.
 */
public class NetworkTerminal
	extends JFrame
	implements KeyListener, ActionListener, DocumentListener,
	MessageQueue{

	private static final String	DEFAULT_PROMPT = "network/> ";
	/**
	 * Prefix that cd strips to move up one directory: "../" on Mac OS X, "..\\" elsewhere. It is
	 * fixed once, when the class loads.
	 */
	private static final String	BACK_DIR_CMD =
									(System.getProperty("os.name").indexOf("Mac OS X") >= 0
									? "../"
									: "..\\");

	/**
	 * A null dir means cd has set no working directory. Relative paths then resolve against the
	 * process's own directory, and ls prints nothing.
	 */
	private String				prompt = DEFAULT_PROMPT,
								dir = null;

	private JTextArea			input,
								output;

	private Document			doc;

	/**
	 * Document offset where the current prompt begins. The command text is always read and
	 * replaced from start + prompt.length() to the end.
	 */
	private int					start;
	private String				curCmd,
								cmd;

	/**
	 * Ranges from 0 to cmdHist.size(). The value size() means the line being typed rather than a
	 * stored entry.
	 */
	private int					cmdHistPos;

	private List				cmdHist;

	private Transmitter transmitter;

	public NetworkTerminal(Transmitter transmitter){
		super();

		this.cmdHistPos = 0;
		this.cmdHist = new ArrayList();
		this.input = new JTextArea(this.prompt);
		this.output = new JTextArea();
		this.doc = this.input.getDocument();

		this.transmitter = transmitter;
		// Registering as a message queue is how received messages reach putMsg. The transmitter
		// must not be null here, since its comm object is read at once.
		this.transmitter.getCommObject().addMessageQueue(this);

		this.output.setEditable(false);
		this.output.setLineWrap(true);
		this.output.setWrapStyleWord(true);

		this.input.setLineWrap(true);
		JScrollPane isp = new JScrollPane(input);
		isp.setVerticalScrollBarPolicy(
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		JScrollPane osp = new JScrollPane(output);
		osp.setVerticalScrollBarPolicy(
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, isp, osp);
		sp.setDividerLocation(150);

		getContentPane().add(sp);

		// Puts the caret after the initial prompt so typing starts past it.
		try{
			this.input.setCaretPosition(this.prompt.length());
		}
		catch(Exception e){
		}

		this.input.addKeyListener(this);
		this.doc.addDocumentListener(this);

		setSize(500, 450);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLocationRelativeTo(null);

		setVisible(true);
	}

	/**
	 * Appends a fresh prompt at the end. start already points at the end, so the new prompt begins
	 * exactly at start.
	 */
	public void reset(){
		try{
			int ep = this.doc.getLength();
			this.doc.insertString(ep, this.prompt, null);
		}
		catch(Exception e){
		}
	}

	/**
	 * Moves the caret to the end before the text area inserts its newline, so Enter never splits
	 * the command in the middle.
	 */
	public void keyPressed(KeyEvent e){
		switch(e.getKeyCode()){
			case KeyEvent.VK_ENTER:
				this.input.setCaretPosition(this.doc.getLength());
			break;
		}
	}

	public void keyReleased(KeyEvent e){
		switch(e.getKeyCode()){
			case KeyEvent.VK_ENTER:
				// in() must run before execute(). It reads the line with the prompt still current
				// and moves start, even if cd then changes the prompt. reset() comes last so the
				// new prompt follows any output.
				execute(in());
				reset();
			break;
			case KeyEvent.VK_UP:
				// The first Up saves the unfinished line, so moving past the newest entry can
				// restore it.
				if(this.curCmd == null)
					this.curCmd = getCmdString();

				this.cmdHistPos--;

				// Clamped at the oldest entry. With 3 entries and position 3, Up shows index 2,
				// and repeated Ups stop at 0.
				if(this.cmdHistPos >= 0)
					set((String)this.cmdHist.get(this.cmdHistPos));
				else
					this.cmdHistPos = 0;

				this.input.setCaretPosition(this.doc.getLength());

			break;
			case KeyEvent.VK_DOWN:
				this.cmdHistPos++;

				if(this.cmdHistPos < this.cmdHist.size())
					set((String)this.cmdHist.get(this.cmdHistPos));
				else{
					// Pinned just past the newest entry. The saved line is restored once and then
					// forgotten.
					this.cmdHistPos = this.cmdHist.size();

					if(this.curCmd != null){
						set(this.curCmd);
						this.curCmd = null;
					}
				}

				this.input.setCaretPosition(this.doc.getLength());
			break;
		}
	}

	public void keyTyped(KeyEvent e){
	}

	public void actionPerformed(ActionEvent e){
	}

	public void changedUpdate(DocumentEvent e){
	}

	public void insertUpdate(DocumentEvent e){
	}

	public void removeUpdate(DocumentEvent e){
	}

	/**
	 * Executes the command entered in the input area.
	 *
	 * @param cmd  The command to execute.
	 */
	private void execute(String[] cmd){
		// Any exception while handling, such as a command with too few words, is reported as
		// "Illegal command."
		try{			
			if(cmd[0].equals("send")){
				// Handle file sending ("send" "file" "/path/to/file")
				if(cmd[1].equals("file")){
					// Words from index 2 are rejoined with single spaces, so a path containing
					// spaces survives the split in in().
					String data = assembleData(cmd, 2, cmd.length);
					File f = null;

					if(dir == null)
						f = new File(data);
					else
					 	f = new File(dir, data);

					if(!f.isDirectory()){
						if(f.exists()){
							Message msg = null;
							msg = SecurityFactory.applyBasicSecurity(msg);
							
							if (transmitter != null)
								transmitter.transmitMsg(msg);
							else
								out("File sent failed. Missing transmitter.");
						}
						else
							out("Unable to locate the file \"" + data + "\".");
					}
					else
						out("The file \"" + data + "\" is a directory. This type of file is not supported.");
				}
				// Handle text sending
				else if(cmd[1].equals("text")){
					String data = assembleData(cmd, 2, cmd.length);
					
					Message msg = null;
					msg = SecurityFactory.applyBasicSecurity(msg);
					
					if (transmitter != null)
						transmitter.transmitMsg(msg);
					else
						out("Text sent failed. Missing transmitter.");
				}
			}
			// Handle presence commands and their appropriate params
			else if(cmd[0].equals("presence")){
				// Starts the presence manager. Takes an optional parameter
				// with the interval (in seconds) between transmissions
				// (default is 30 seconds).
				if(cmd[1].equals("start")){
					try{
						boolean result = NetworkTest.startPresence(
							(cmd.length > 2)
							? new Integer(cmd[2]).intValue() * 1000
							: 30000);

						out("Presence started: " + result);
					}
					catch(Exception e){
						out("You must stop the server first");
					}
				}
				// Method to stop the presence manager
				else if(cmd[1].equals("stop")){
					boolean result = NetworkTest.stopPresence();
					out("Presence stopped: " + result);
				}
				// Changes the pulse to the given number of seconds (default
				// is 30 seconds) and reports the new value.
				else if(cmd[1].equals("pulse")){
					// Seconds are converted to milliseconds: "presence pulse 10" gives 10000. With
					// no number, 30000 is used.
					int pulse = (cmd.length > 2)
						? new Integer(cmd[2]).intValue() * 1000 : 30000;

					boolean changed = NetworkTest.setPulse(pulse);

					if(!changed)
						out("Start the Presence Manager first.");
					else
						out("Changed pulse to " + (pulse / 1000) + " secs.");
				}
			}
			// Handle change directory (cd)
			else if(cmd[0].equals("cd")){
				try{
					String data = assembleData(cmd, 1, cmd.length);
					File f = null;

					// Each leading back prefix moves dir to its parent. From /a/b/c, "../../x"
					// leaves dir at /a, and x is resolved against it.
					while(data.startsWith(BACK_DIR_CMD)){
						data = data.substring(BACK_DIR_CMD.length());

						if(this.dir != null){
							f = new File(this.dir);	
							// At a root, getParentFile() returns null. The resulting exception
							// lands in the catch below, which resets dir and the prompt.
							this.dir = f.getParentFile().getAbsolutePath();
						}
					}

					// A path is taken as absolute if it starts with "/" or has a drive form like
					// "C:\\" (":\\" at index 1). Otherwise it is relative to dir.
					if(this.dir == null || data.startsWith("/")
					|| data.indexOf(":\\") == 1)
						f = new File(data);
					else
					 	f = new File(this.dir, data);

					if(f.isDirectory()){
						this.dir = f.getAbsolutePath();

						// Only the last 15 characters are shown. "/home/user/projects/demo" (24
						// chars) gives the prompt ".../projects/demo/> ".
						if(this.dir.length() > 15)
							this.prompt = "..." +
								this.dir.substring(this.dir.length()-15) +
								"/> ";
						else
							this.prompt = this.dir + "/> ";
					}
					else
						out("Unable to locate the directory \""
							+ data + "\".");
				}
				catch(Exception e){
					// Any failure forgets the directory and falls back to the default prompt.
					this.dir = null;
					this.prompt = DEFAULT_PROMPT;
				}
			}
			// Handle list files (ls)
			else if(cmd[0].equals("ls")){
				String data = assembleData(cmd, 1, cmd.length);
				Date date = new Date();
				String contents = "";
				boolean showDetail = false,
						showHidden = false;

				// Options match only as whole strings: "-a", "-l", "-a -l" or "-l -a". Anything
				// else gives the plain listing.
				if(cmd.length > 1){
					if(data.equals("-a")){
						showHidden = true;
					}
					else if(data.equals("-l")){
						showDetail = true;
					}
					else if(data.equals("-a -l") || data.equals("-l -a")){
						showHidden = true;
						showDetail = true;
					}
				}

				if(this.dir != null){
					File f = new File(this.dir);
					String[] list = f.list();
					String details = "";

					for(int i = 0; i < list.length; i++){
						f = new File(this.dir, list[i]);

						if(!f.isHidden() || (f.isHidden() && showHidden)){
							if(showDetail){
								// One Date object is reused and reset for each entry.
								date.setTime(f.lastModified());
								details = "  (size="
								+ ((f.isDirectory())
									? "--"
									: f.length() + " bytes" )
								+ ", modified=" + date
								+ ", " + ((f.isDirectory()) ? "dir" : "file")
								+ ((f.isHidden()) ? ", hidden)" : ")" );
							}
							else{
								details = " (" + ((f.isDirectory()) ? "dir" : "file" ) + ")";
							}

							contents += list[i] + details + "\n";
						}

						details = "";
					}

					out(contents);
				}
			}
			else if(cmd[0].equals("_err")){
				out("Unable to parse command.");
			}
			else if(cmd[0].trim().length() > 0){
				out("Unknown command \"" + cmd[0] + "\".");
			}
		}
		catch(Exception e){
			out("Illegal command.");
		}
	}

	/**
	 * Handle output of terminal.
	 *
	 * @param msg  The message to output.
	 */
	public void out(String msg){
		try{
			int ep = this.doc.getLength();
			this.doc.insertString(ep, msg + "\n", null);
		}
		catch(Exception e){
			System.out.println("Output error");
		}

		// Output goes into the input document, not the output area. start moves past it so the
		// next prompt is measured from there.
		this.start = this.doc.getLength();
	}

	/**
	 * Replaces the command after the prompt with the given one.
	 *
	 * @param cmd  The command to display.
	 */
	public void set(String cmd){
		try{
			// Everything after the prompt is replaced. This depends on start marking where the
			// prompt begins.
			int pos = this.start + this.prompt.length();
			this.doc.remove(pos, this.doc.getLength() -
				(this.start + this.prompt.length()));

			this.doc.insertString(pos, cmd, null);
		}
		catch(Exception e){
			System.out.println("Set error");
		}
	}

	/**
	 * Handle input for the terminal.
	 *
	 * @return  The user's input split into words.
	 */
	public String[] in(){
		// "_err" is returned if reading fails, and execute() reports it as a parse error.
		String[] cmd = new String[]{"_err"};

		try{
			String cmdstr = getCmdString();
			// Every line, even an empty one, is recorded, and browsing restarts just past the
			// newest entry.
			this.cmdHist.add(cmdstr);
			this.cmdHistPos = this.cmdHist.size();
			this.curCmd = null;
			cmd = cmdstr.split(" ");
		}
		catch(Exception e){
		}

		// Set to the end, after the Enter newline, so output and the next prompt follow the
		// command line.
		this.start = this.doc.getLength();

		return cmd;
	}

	/**
	 * Returns the command that the prompt is expecting at the current cursor.
	 *
	 * @return  The String command.
	 */
	public String getCmdString(){
		try{
			return this.doc.getText(this.start + this.prompt.length(),
				this.doc.getLength() -
				(this.start + this.prompt.length())).trim();
		}
		catch(Exception e){
			return "";
		}
	}

	/**
	 * Assemble the rest of the strings in the array into a phrase.
	 *
	 * @param data  The array that contains the strings to assemble.
	 * @param start  The starting position in the array.
	 * @param end  The ending position in the array.
	 *
	 * @return  The String phrase assembled from the array.
	 */
	public String assembleData(String[] data, int start, int end){
		// end is exclusive. When start >= end the result is "".
		String text = "";

		for(int i = start; i < end; i++)
			text += data[i] + " ";

		return text.trim();
	}

	/**
	 * Method is ignored.
	 *
	 * @return  null
	 */
	public Message getMsg(){
		// This queue never hands out messages. Received messages are only displayed through
		// putMsg.
		return null; 
	}

	/**
	 * Shows the body of a received Message in the output area.
	 *  
	 * @param msg  The received Message
	 */
	public void putMsg(Message msg){
		output.append(msg.getBody().getContent() + "\n");
		// Moves the caret to the end so the output area scrolls to the newest message.
		output.setCaretPosition(output.getDocument().getLength());
	}

	/**
	 * @see com.caltavel.message.MessageQueue#getLength()
	 */
	public int getLength() {
		return 0;
	}

}
