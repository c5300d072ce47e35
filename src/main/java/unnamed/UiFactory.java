package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class UiFactory { static		
	TextBox createTextBox(String title, String defaultText, int maxSize, int constraints) {
		TextBox textBox;
		
		try {
			// Text longer than maxSize is cut to fit. If TextBox still rejects it, for example
			// against the constraints, the box starts empty.
			if(defaultText.length() > maxSize)
				defaultText = defaultText.substring(0, maxSize);
			
			textBox = new TextBox(title, defaultText, maxSize, constraints);
		} catch(IllegalArgumentException e) {
			
			textBox = new TextBox(title, "", maxSize, constraints);
		}
		
		return textBox;
	}		
		
	static Form createForm(String title, String defaultText) {
		Form f = new Form(title);	
		
		// Capacity equals the length of defaultText, so the text cannot grow; it is at least 1,
		// since a TextField takes no capacity of 0.
		TextField tf = new TextField("", "", Math.max(defaultText.length(), 1), TextField.ANY);		
		
		tf.setString(defaultText);		
		
		f.append(tf);
		
		return f;
	}


static Command[] createCommands(){
		return new Command[] {
				new Command(Strings.okLabel, Command.OK, 2), 
				new Command(Strings.backLabel, Command.CANCEL, 1) };	
	}
}
