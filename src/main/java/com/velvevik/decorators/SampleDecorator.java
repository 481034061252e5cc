package com.velvevik.decorators;

import com.velvevik.orbit.iov.IOViewBlock;
import com.velvevik.orbit.iov.IOViewDecorator;

/*
 * 
 * Simple decorator that adds a cut before the IOs, a power cell each time
 * the accumulated IO weight exceeds 50, and another cut after the IOs.
 */
public class SampleDecorator extends IOViewDecorator
{
	// HIGHPOWER templates weigh 20, all others 10. The decorator does not
	// check the actual widths of the IO devices.
	public void decorate() 
	{
		double consume=0;
		addToOutput("fillerBefore", "CUT_A");
		for(IOViewBlock iovb : input) {
			// Like devices share a substring in their template name.
			if(iovb.getTemplateName().contains("HIGHPOWER")) {
				consume+=20;
			} else {
				consume+=10;
			}
			copyToOutput(iovb);
			// The check runs after the copy, so POWER follows the IO that pushed the total past
			// 50. For example, five plain IOs reach 50 with no cell, and the sixth reaches 60.
			if(consume > 50) {
				consume=0;
				addToOutput("power", "POWER");
			}
			
		}
		addToOutput("fillerAfter", "CUT_B");
	}

}
