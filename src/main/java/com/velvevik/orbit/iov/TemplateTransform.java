package com.velvevik.orbit.iov;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.xml.AXDomUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

/** This helper class is designed for the application of one given layout
 * pattern to a given IOV element.  It places all the necessary
 * encapsulation of the machinery behind the user-level
 * ProgramableTilePlacer class.
 * 
 * 
 */
class TemplateTransform
{
	/**
	 * Back-reference to the placer that builds decorations, adjusts blocks, fills with spares and
	 * connects the blocks of each pass.
	 */
	private ProgramableTilePlacer	mPlacer;
	private Unit			mUnit;
	private Personality		mInterfacePersonality;
	
	//--- Rule collections, built by the constructor:
	
	List<Element>		tiles;
	List<Element>		spares;
	
	//--- Data members local to this traversal.  Created as part of
	//--- the apply() method:
	
	List<IOViewBlock>	output;
	List<IOViewBlock>	addedBlocks;
	List<Element>		addedElements;
	
	/**
	 * nextInputIndex only moves forward, through open rules and the decorate end marker. It equals
	 * input.size() once every input block is placed.
	 */
	int			nextInputIndex;
	int			lastInputIndex;
	/**
	 * Counts finished passes over all rules, starting at 0. It is handed to every block and
	 * decoration made in that pass.
	 */
	int			passOfRule;
	Element		thisRuleElement;
	List<IOViewBlock>	input;
	
	/** Factory method for constructing a new, bound instance of this
	 * transformation helper class.
	 * @param tileElement	The DOM XML Element that defines the tiled
	 * pattern and supplied Tile pattern definitions.
	 * @param unit	The Unit helper instance to use for value conversion
	 * of the input numerical fields of test, say, user-entered digits to
	 * the obscure technical internal units of the expression evaluation.
	 * @return	A newly constructed TemplateTransform
	 */
	public static TemplateTransform 
	newInstance(ProgramableTilePlacer placer,
			Element tileElement, 
			Unit unit, 
			Personality interfacePersonality)
	{
		return new TemplateTransform(placer, tileElement, unit, interfacePersonality);
	}
	
	private TemplateTransform(ProgramableTilePlacer placer, 
			Element tileElement, 
			Unit unit,
			Personality interfacePersonality) {
		
		this.mPlacer = placer;
		this.mUnit = unit;
		this.mInterfacePersonality = interfacePersonality;
		
		this.tiles = AXDomUtil.getChildElems(tileElement).stream() 
				.filter(e -> e.getNodeName().equals("TileDefinition")) 
				.flatMap(e -> AXDomUtil.getChildElems(e).stream()) 
				.filter(e -> e.getNodeName().equals("Tile")) 
				.collect(Collectors.toList()); 
		
		this.spares = AXDomUtil.getChildElems(tileElement).stream() 
				.filter(e -> e.getNodeName().equals("Spares")) 
				.flatMap(e -> AXDomUtil.getChildElems(e).stream()) 
				.collect(Collectors.toList()); 		
	}

	//----------End-Constructor--------------------------------------------
	/** Apply the tiling rules to the incoming list of "input" devices to 
	 * yield an output list of ordered IOViewBlocks to be placed in the 
	 * parent elements net rows.  
	 * 
	 * @param input
	 * @param parent
	 * @return an ordered collection of IOViewBlocks
	 */
	List<IOViewBlock>
	apply(IOViewBlock parent, List<IOViewBlock> input)
	{
		// Use class-level members here so we can call different
		// methods to do the bulk of the instantiation work:
		this.input = input;
		this.output = new LinkedList<>();
		
		this.addedBlocks = new LinkedList<>();
		this.addedElements = new LinkedList<>();
		
		this.nextInputIndex = 0;
		this.lastInputIndex = input.size()-1;
		this.passOfRule = 0;
		
		// Each pass runs every rule in document order, and passes repeat until all input is
		// placed. On non-empty input, a pass that places nothing ends in a warning and null. Only
		// open rules and the decorate end marker advance nextInputIndex.
		do
		{
			int prevInputIndex = this.nextInputIndex;
			for (Element tileElement : tiles)
			{			
				this.thisRuleElement = tileElement;
				// Types other than the five below are skipped without effect.
				String nextType = mPlacer.getComputedAttributField(this.thisRuleElement, "type");
				
				// A false from any rule aborts the whole layout with null, and blocks added in
				// this pass are never connected. Any exception instead only ends this pass's rule
				// scan. That includes the deliberate one from applyTypeDecorate and parse errors
				// in rule attributes.
				try
				{
					if (nextType.equals("decorate"))
					{
						if (!applyTypeDecorate()) return null;
					}
					else if (nextType.equals("open"))
					{
						if (!applyTypeOpen()) return null;
					}
					else if (nextType.equals("sequence"))
					{
						if (!applyTypeSequence()) return null;
					}
					else if (nextType.equals("filler"))
					{
						if (!applyTypeFiller()) return null;
					}
					else if (nextType.equals("margins"))
					{
						if (!applyTypeMargins()) return null;
					}
				}
				catch (Exception e)
				{
					//--- Exiting the scan, leaving remaining input unused,
					//--- yet making the layout still available to the user:
					break;
				}
				
			}	//--- end of rule-scanning for-loop ---

			// Connects only what this pass added. The lists are then emptied for the next pass.
			mPlacer.connectUp(this.addedBlocks, this.addedElements);
			//--- Just using the same collections again in the next pass.
			this.addedBlocks.clear();
			this.addedElements.clear();
			
			++passOfRule;
			// After the decorate end marker, nextInputIndex is input.size(), so this check fails
			// and the loop ends normally.
			if ((this.nextInputIndex == prevInputIndex) && !input.isEmpty())
			{
				ALog.logWarn("Decorating " + parent.getName() + " Could not find an acceptable io cell"
						+ " to instantiate, and exhausted all the rules");
				return null;
			}
			
			// With empty input, one pass is run for decorations, margins and spares, and its
			// output is returned.
			if (input.isEmpty())
			{
				return this.output;
			}
			

		} while (!this.hasConsumedAll(input,this.nextInputIndex) );
		
		return this.output;
		
	}
	
	//--- Here are the various pattern-type-specific application methods.
	//--- Notice that they are free to work with and, as side-effects, update
	//--- the working data members of this instance:
	
	private boolean applyTypeDecorate()
	{
		// With an explicit require="no", a decoration after the last placed block is dropped. The
		// throw is how apply learns to stop scanning. Moving the index to input.size() lets the
		// loop end without the warning.
		if (this.hasUsedAllInput() && this.thisRuleElement.getAttribute("require").equals("no"))
		{
			// end the loop in a way that is not considered an error
			this.nextInputIndex = this.lastInputIndex + 1;
			throw new IllegalArgumentException();
		}
		
		// The pass number is the name suffix, so a decoration repeated each pass gets "0", "1",
		// "2" and so on.
		String suffix = Integer.toString(this.passOfRule);
		IOViewBlock decorationblock = mPlacer.addDecoration(mPlacer.getComputedAttributField(thisRuleElement, "template"), suffix, this.thisRuleElement,this.passOfRule);
		if (decorationblock == null)
		{
			return false;
		}
		decorationblock.setDecorationPass(this.passOfRule);
		this.output.add(decorationblock);
		
		//--- Save these blocks we have just added to the chip signal net:
		this.addedBlocks.add(decorationblock);
		this.addedElements.add(this.thisRuleElement);
		
		return true;
	}
	
	/**
	 * Greedily packs consecutive input blocks into the rule's size, then fills the rest with
	 * spares. Example in internal units: size 100 and widths 40, 30, 50 place the first two and
	 * leave 30 for spares. The 50 block stays for the next rule, although it has already been
	 * adjusted here. If the first block is wider than the size, none is placed.
	 */
	private boolean applyTypeOpen()
	{
		//--- Parse the rule size attribute to numerical form in
		//--- user units:
		String width = mPlacer.getComputedAttributField(this.thisRuleElement, "size");
		double w = Double.parseDouble(width);
		long wLeft = this.mUnit.fromUser(w);
		
		IOViewBlock b;
		long thisW;
		// With no input left, this rule yields only spares for its full size.
		if (!this.hasUsedAllInput())
		{
			b = this.input.get(this.nextInputIndex);
			b.devicePath.getLast().setRotate((b.devicePath.getLast().getRotate()));
			thisW = mPlacer.getWidthOfThisDevice(b);
			// The first block of this rule is adjusted with false, each following one with true.
			Element openTransformElement = this.thisRuleElement;
			//--- Update this incoming block based on the open element's scan:
			mPlacer.updateBlockWithAdjusts(b, openTransformElement, false, this.passOfRule);
			
			//--- Scan through the whole input collection if needed:
			while (thisW <= wLeft)
			{
				b.setDecorationPass(this.passOfRule);
				b.setParentElement(this.thisRuleElement);
				this.output.add(b);
				this.addedBlocks.add(b);
				this.addedElements.add(this.thisRuleElement);
				wLeft -= thisW;
				++this.nextInputIndex;
				// End of input stops packing, and the remaining width still goes to spares.
				if (this.nextInputIndex > this.lastInputIndex)
				{
					break;
				}
				
				b = this.input.get(this.nextInputIndex);
				thisW = mPlacer.getWidthOfThisDevice(b);
				mPlacer.updateBlockWithAdjusts(b, openTransformElement, true, this.passOfRule);
			}
		}
		
		//--- Now add the filler to make up this slop, if possible:
		return mPlacer.fillWithSpares(wLeft, this.spares, this.output, this.addedBlocks,
				this.addedElements, this.thisRuleElement, this.passOfRule);
	}
	
	/**
	 * Picks a block by absolute index, regardless of nextInputIndex, and never advances it. The
	 * same block may therefore appear in output once per pass, and again through an open rule.
	 */
	private boolean applyTypeSequence()
	{
		//--- Parse the rule number attribute to an index into the input:
		String sequence = mPlacer.getComputedAttributField(this.thisRuleElement, "number");
		int index = Integer.parseInt(sequence);
		// An out-of-range number aborts the whole layout, since apply returns null.
		if (index < 0 || index >= this.input.size())
		{
			ALog.logWarn("A sequence number is requesting a block not present in the interface");
			return false;
		}
		IOViewBlock b = this.input.get(index);
		mPlacer.updateBlockWithAdjusts(b, this.thisRuleElement, false, this.passOfRule);
		
		//--- Save the block we have just moved to the chip signal net:
		this.addedBlocks.add(b);
		this.addedElements.add(this.thisRuleElement);
		
		this.output.add(b);
		return true;
	}
	
	/**
	 * Consumes no input; only spares fill the given size.
	 */
	private boolean applyTypeFiller()
	{
		//--- Parse the rule size attribute to numerical form in
		//--- user units:
		String width = mPlacer.getComputedAttributField(this.thisRuleElement, "size");
		double w = Double.parseDouble(width);
		long wLeft = this.mUnit.fromUser(w);
				
		//--- Now add the filler to make up this slop, if possible:
		return mPlacer.fillWithSpares(wLeft, this.spares, this.output, this.addedBlocks,
				this.addedElements, this.thisRuleElement, this.passOfRule);
	}
	
	/**
	 * Stores the margins on the interface personality in internal units, and an absent attribute
	 * counts as 0. Adds no blocks and consumes no input.
	 */
	private boolean applyTypeMargins()
	{
		//--- Parse the rule attributes into their deliverables:
		String leadStr = mPlacer.getComputedAttributField(thisRuleElement, "lead");
		double lead = (leadStr == null) ? 0.0: Double.parseDouble(leadStr);
		long marginLead = mUnit.fromUser(lead);
		
		String trailStr =  mPlacer.getComputedAttributField(thisRuleElement, "trail");
		double trail = (trailStr == null) ? 0.0: Double.parseDouble(trailStr);
		long marginTrail = mUnit.fromUser(trail);
				

		String gapStr = mPlacer.getComputedAttributField(thisRuleElement, "gap");
		double gapD = (gapStr == null) ? 0.0: Double.parseDouble(gapStr);
		long gap = mUnit.fromUser(gapD);
		
		String insetStr = mPlacer.getComputedAttributField(thisRuleElement, "inset");
		double insetD = (insetStr == null) ? 0.0: Double.parseDouble(insetStr);
		long inset = mUnit.fromUser(insetD);
		
		// Without a personality the margins cannot be kept, so the layout is aborted.
		if (this.mInterfacePersonality != null)
		{
			this.mInterfacePersonality.setValue("marginLead", marginLead);
			this.mInterfacePersonality.setValue("marginTrail", marginTrail);
			this.mInterfacePersonality.setValue("gap", gap);
			this.mInterfacePersonality.setValue("inset", inset);
		}
		else
		{
			ALog.logError("Interface personality is null");
			return false;
		}
		
		return true;
	}
	
	//--- Useful little internal helpers:
	
	/** Internal predicate to see if the given input list has been exhausted of devices
	 * to be used in the layout.
	 * @param list	The given list to check.
	 * @param index	The current scan position, not yet used in the data.
	 * @return	True if the given input list has no more devices to instantiate in the layout.
	 */
	private boolean hasConsumedAll(List<?> list, int index)
	{
		// An index equal to size means everything is used, so index 0 on an empty list is already
		// done.
		return (index >= list.size());
	}
	
	/** Algorithm helper predicate that shows whether the instance-local
	 * input list has no more devices to layout.  Perhaps should consider
	 * changing this predicate to look at a backwards scan index versus a
	 * forwards order scan index when going from left-to-right?
	 * @return	True if the current nextInputIndex position is at or
	 * above the size of the original input list to be layed-out.
	 */
	private boolean hasUsedAllInput()
	{
		return this.hasConsumedAll(this.input,this.nextInputIndex);
	}
	
}
