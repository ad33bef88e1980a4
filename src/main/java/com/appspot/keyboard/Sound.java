package com.appspot.keyboard;

import java.util.ArrayList;

/**
 * Plain data holder with package-private fields and no behaviour.
 */
public class Sound {
	int id;  // internal id
	String fileName; // filename for the sample - if used
	String manufactor; // manufacture of the instrument

	
	String equiment; // type of instrument
	
	// notes that this sound is for
	ArrayList<Integer> notes;

}
