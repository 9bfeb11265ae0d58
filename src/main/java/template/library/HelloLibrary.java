package template.library;

import processing.core.PApplet;

public class HelloLibrary {        

	// myParent is a reference to the parent sketch
	PApplet myParent;

	/**
	 * Printed by welcome() and returned by version(); both read this one constant.
	 */
	public static final String VERSION = "1.0.0";

	// constructor
	public HelloLibrary(PApplet theParent){
		this.myParent = theParent;
		// Printing happens once per construction, so every instance announces itself.
		welcome();
	}

	private void welcome(){
		System.out.println("ludo-objexport " + VERSION + " by Your Name http://yoururl.com");
	}

	// return a say "hello"
	public String sayHello(){
		return "hello library.";
	}

	// return the version of the library.
	public static String version(){
		return VERSION;
	}

	/**
	 * a set method for the variable myVariable
	 * @param pInput a int
	 * @param pInput2 a second int
	 */
	public void setVariable(int pInput, int pInput2){
		// No overflow check: the sum wraps for large ints.
		myVariable = pInput + pInput2;
	}

	// return the value of the myVariable variable	
	public int getVariable(){
		return myVariable;
	}

	/**
	 * holds the sum set by setVariable
	 */
	int myVariable = 0;

}
