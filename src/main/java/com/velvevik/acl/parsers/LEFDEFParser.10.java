package com.velvevik.acl.parsers;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.ViaRuleGenerate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LEFDEFParser extends TokenParser {
	
	/**
	 * Exception raised for any LEF/DEF text the parser cannot accept. The text passed to the
	 * constructors is kept in mDetailedMessage and is what getMessage reports.
	 */
	public static class MalformedLEFDEFException extends Exception {
		private final String mDetailedMessage;

		public MalformedLEFDEFException(String message) {
			mDetailedMessage = message;
		}

		/**
		 * A call with only a String binds to the one-argument constructor, so a lone message is
		 * never run through String.format and a '%' in it is kept as is.
		 */
		public MalformedLEFDEFException(String format, Object... args) {
			this(String.format(format, args));
		}

		@Override
		public String getMessage() {
			String msg = super.getMessage();
			// The base message is appended only when it is non-empty. None of these constructors
			// passes one to the superclass.
			if (msg != null && !msg.isEmpty()) {
				return mDetailedMessage + msg;
			}
			return mDetailedMessage;
		}
	}

	interface ParserLEFDEFStatement {
		boolean perform() throws MalformedLEFDEFException;
	}

	private Db mDb;
	private Substrate mSubstrate;
	protected LinkedList<LayerShape> mUnscaledLayerShapes = new LinkedList<>();

	enum PARSING_CONTROL {
		DONE, MORE
	}

	@FunctionalInterface
	interface Dispatch {
		PARSING_CONTROL run() throws MalformedLEFDEFException;
	}

	@FunctionalInterface
	interface VoidFunction {
		void run() throws MalformedLEFDEFException;
	}

	/**
	 * Parser for VIA statements.
	 */
	private ParserVia parserVia = new ParserVia();

	/**
	 * a container for Layer Geometry conversion
	 */
	private ReaderLayerGeometries readerLayerGeometries = new ReaderLayerGeometries();

	private class ParserVia implements ParserLEFDEFStatement {

		private boolean isDefaultVia = false;
		String viaName;

		/**
		 * @return true if the VIA has a "DEFAULT" keyword after the via ID.
		 */
		public boolean isDefaultVia() {
			return isDefaultVia;
		}

		/**
		 * Reads one group of layer geometries for the current VIA. It returns false when a
		 * geometry has no layer name, and geometries after it are not applied. An empty group also
		 * returns false, which ends the caller's layer loop.
		 */
		private boolean parseLayer(boolean toApply) throws MalformedLEFDEFException {

			readerLayerGeometries.perform();
			List<LayerGeometry> lgs = readerLayerGeometries.getLayerGeometries();

			for (LayerGeometry lg : lgs) {
				String layerName = lg.getLayerName();
				if (layerName == null || layerName.isEmpty()) {
					return false;
				}

				if (toApply && !lg.isEmpty()) {
					applyLayerShapes(layerName, lg);
				}
			}

			return !lgs.isEmpty(); // an empty result ends the layer list
		}

		/**
		 * All shapes of one VIA share the pad template named viaName. It is created on first use,
		 * so later layers reuse it. Each shape goes into mDb and also into mUnscaledLayerShapes.
		 */
		private void applyLayerShapes(String layerName, LayerGeometry lg) throws MalformedLEFDEFException {
			Layer l = getLayer(layerName);
			List<LayerShape> shapes = lg.convertToLayerShapes(l);

			PadTemplate padTemplate = PadTemplate.get(mDb, mSubstrate, viaName);

			if (padTemplate == null) {
				padTemplate = PadTemplate.create(mDb, mSubstrate, viaName);
			}
			for (LayerShape shape : shapes) {
				shape.setOwner(padTemplate);
				mDb.add(shape);

				mUnscaledLayerShapes.add(shape);
			}
		}

		private boolean parseProperty(boolean apply) throws MalformedLEFDEFException {
			/*
			 * via_prop                   ::= PROPERTY
			 *                                 [ [via_prop_dbl]... [via_prop_q_str]... ] via_prop_defs ;
			 */
			// property name and value are skipped
			read();
			read();
			expect(';');
			return true;
		}

		/**
		 * An empty name throws. Otherwise any pad template already stored under this name is
		 * deleted, so the VIA being read replaces the earlier one rather than adding to it.
		 */
		private boolean parseViaName() throws MalformedLEFDEFException {
			this.viaName = read();
			if (!this.viaName.isEmpty()) {
				isDefaultVia = accept(LEFDEFSyntax.KW_DEFAULT);

				// remove same-named VIA, i.e. pad template.
				return removeExistingPadTemplate(this.viaName);
			}

			throw new MalformedLEFDEFException(fmtErrMsg("Failed to find viaName", "VIA viaName"));
		}

		private boolean removeExistingPadTemplate(String viaName) {
			PadTemplate existing = PadTemplate.get(mDb, mSubstrate, viaName);
			if (existing != null) {
				vDetails("Remove same-named VIA pad template: %s.", viaName);
				return existing.deleteFromDb();
			}
			return true;
		}

		@Override
		public boolean perform() throws MalformedLEFDEFException {
			/*
			 * via_statement              ::= VIA via_name [[DEFAULT]] [resistance]
			 * [via_layer]... ;
			 * | VIA via_name [[DEFAULT]] VIARULE viarule_name viarule_numcutrow_x
			 * viarule_numcutcol_x [STACK] [[viarule_numcutrow_y]
			 * [viarule_numcutcol_y]] via_layer_cutsize1 via_layer_cutsize2 via_layer1
			 * via_layer_cutspacing_xy via_layer_enclosure1 via_layer2
			 * via_layer_cutspacing_xy via_layer_enclosure2 [[RECT via_layer_rect]...]
			 * [RECT via_layer_rect] ;
			 */
			parseViaName(); // remove the pad template if exists

			// A VIARULE form is parsed by readerLEFViaViaRule; the plain form reads an optional
			// RESISTANCE and then layer groups until parseLayer returns false.
			if (accept(LEFDEFSyntax.KW_VIARULE)) {
				readerLEFViaViaRule.parse();
			} else {
				aResistance();

				while (parseLayer(true)) {
				}
			}

			while (accept(LEFDEFSyntax.KW_PROPERTY)) {
				parseProperty(true);
			}

			// RESISTANCE is accepted again after the properties, so it may appear either before
			// the layers or at the end.
			aResistance();

			expect(LEFDEFSyntax.KW_END); // END
			// The name after END must match the name given after VIA.
			expect(viaName); // viaName
			return true;
		}

		private void aResistance() throws MalformedLEFDEFException {
			if (accept(LEFDEFSyntax.KW_RESISTANCE)) {
				read(); // resistance value, not used
				expect(';');
			}
		}

	}

	/**
	 * The first token read is taken as the rule count and is not used. Each rule starts with '-'
	 * and must have '+' after its name. Sections must come in the order LAYER, VIA, VIARULE,
	 * MINCUTS, PROPERTY; a section out of that order is left unread, and the expect(';') after
	 * them then fails.
	 */
	private void eDEFNonDefaultRules() throws MalformedLEFDEFException {
		/*
		 * Each rule is read and skipped:
		 *    - non_def_name
		 *    [+ HARDSPACING]
		 *    [+ LAYER layer_name WIDTH minWidth [DIAGWIDTH diagWidth] [SPACING minSpace] [WIREEXT wireExt]]...
		 *    [+ VIA via_name]...
		 *    [+ VIARULE viarule_name]...
		 *    [+ MINCUTS cutlayer_name num_cuts]...
		 *    [+ PROPERTY name value]...
		 *    ;
		 */
		read();
		expect(';');
		while (accept('-')) {
			read(); // non_def_name
			expect('+');
			if (accept(LEFDEFSyntax.KW_HARDSPACING)) {
				expect('+');
			}
			while (accept(LEFDEFSyntax.KW_LAYER)) {
				read(); // layer_name
				expect(LEFDEFSyntax.KW_WIDTH);
				read(); // min_width
				if (accept(LEFDEFSyntax.KW_DIAGWIDTH)) {
					read(); // diag_width
				}
				if (accept(LEFDEFSyntax.KW_SPACING)) {
					read(); // min_spacing
				}
				if (accept(LEFDEFSyntax.KW_WIREEXT)) {
					read(); // wire_ext
				}
				accept('+');
			}

			while (accept(LEFDEFSyntax.KW_VIA)) {
				read(); // ( non_def_via ::= VIA via_name )
				accept('+');
			}
			while (accept(LEFDEFSyntax.KW_VIARULE)) {
				read(); // viarule_name
				accept('+');
			}
			while (accept(LEFDEFSyntax.KW_MINCUTS)) { // MINCUTS cutlayer_name num_cuts
				read(); // cutlayer_name
				read(); // num_cuts 
				accept('+');
			}
			while (accept(LEFDEFSyntax.KW_PROPERTY)) {
				read(); // ( non_def_property ::= PROPERTY non_def_property_name non_def_property_value )
				read();
				accept('+');
			}
			while (accept(LEFDEFSyntax.KW_LEF58_USEVIACUTCLASS)) {
				eLEFPropertyLEF58UseViaCutClass();
			}
			expect(';');
		}

		expect(LEFDEFSyntax.KW_END);
		expect(LEFDEFSyntax.KW_NONDEFAULTRULES);
	}

	private ParserDoNondefaultRule parserDoNondefaultRule = new ParserDoNondefaultRule();

	private class ParserDoNondefaultRule implements ParserLEFDEFStatement {
		//    non_def_name ::= NONDEFAULTRULE non_def_name
		//    [  HARDSPACE | HARDSPACING
		//    | non_def_cppspacing
		//    | non_def_layer
		//    | non_def_minimum_cut
		//    | non_def_via
		//    | non_def_viarule
		//    | non_def_minimum_numberofs_ix_cuts
		//    | non_def_properties
		//    ]... ;
		Map<String, Dispatch> dispatch = Map.ofEntries(Map.entry("HARDSPACING", (Dispatch) this::eHardSpacing),
				Map.entry("LAYER", (Dispatch) this::eLayer), Map.entry("VIA", (Dispatch) this::eVia),
				Map.entry("USEVIA", (Dispatch) this::eUseVia), Map.entry("USEVIARULE", (Dispatch) this::eUseViaRule),
				Map.entry("MINCUTS", (Dispatch) this::eMinCuts), Map.entry("PROPERTY", (Dispatch) this::eProperty),
				Map.entry("END", (Dispatch) this::eEnd));
		String mRuleName;
		ViaRuleGenerate vrg;

		private PARSING_CONTROL eHardSpacing() throws MalformedLEFDEFException {
			/* "HARDSPACE" and "HARDSPACING" should be considered SAME.
			 */
			expect(';');
			return PARSING_CONTROL.MORE;
		}

		private void eLayerWidth() throws MalformedLEFDEFException {
			try {
				expect(LEFDEFSyntax.KW_WIDTH);
				read(); // width, not stored
				expect(';');
			} catch (NumberFormatException e) {
				String err = fmtErrMsg("WIDTH width");
				throw new MalformedLEFDEFException(err);
			}
		}

		private void aLayerDiagWidth() throws MalformedLEFDEFException {
			try {
				if (accept(LEFDEFSyntax.KW_DIAGWIDTH)) {
					read(); // diagWidth, ignored
					expect(';');
				}
			} catch (NumberFormatException e) {
				String err = fmtErrMsg("DIAGWIDTH diagWidth");
				throw new MalformedLEFDEFException(err);
			}
		}

		private void aLayerSpacing() throws MalformedLEFDEFException {
			try {
				if (accept(LEFDEFSyntax.KW_SPACING)) {
					read(); // minSpacing, ignored
					expect(';');
				}
			} catch (NumberFormatException e) {
				String err = fmtErrMsg("SPACING minSpacing");
				throw new MalformedLEFDEFException(err);
			}
		}

		private void aLayerWireExtension() throws MalformedLEFDEFException {
			try {
				if (accept(LEFDEFSyntax.KW_WIREEXTENSION)) {
					read(); // value, ignored
					expect(';');
				}
			} catch (NumberFormatException e) {
				String err = fmtErrMsg("WIREEXTENSION value");
				throw new MalformedLEFDEFException(err);
			}
		}

		/**
		 * A cut layer becomes the cut layer of vrg, the first other layer becomes layer A, and
		 * every later one overwrites layer B. A name not found in mSubstrate is still parsed but
		 * assigned nowhere.
		 */
		private PARSING_CONTROL eLayer() throws MalformedLEFDEFException {
			String layerName = read();
			Layer l = mSubstrate.getLayer(layerName);
			if (l != null) {
				if (l.getType().equals(Layer.LayerType.Cut)) {
					vrg.setLayerCut(l);
				} else if (vrg.getLayerA() == null) {
					vrg.setLayerA(l);
				} else {
					vrg.setLayerB(l);
				}
			}

			eLayerWidth();
			aLayerDiagWidth();
			aLayerSpacing();
			aLayerWireExtension();

			expect(LEFDEFSyntax.KW_END);
			expect(layerName);
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eVia() throws MalformedLEFDEFException {
			parserVia.perform();
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eUseVia() throws MalformedLEFDEFException {
			read(); // named by viaName;
			expect(';');
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eUseViaRule() throws MalformedLEFDEFException {
			read(); // named by viaRuleName
			expect(';');
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eMinCuts() throws MalformedLEFDEFException {
			read(); // named cutLayerName
			read(); // named numCuts
			expect(';');
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eProperty() throws MalformedLEFDEFException {
			if (accept(LEFDEFSyntax.KW_LEF58_USEVIACUTCLASS)) {
				return eLEFPropertyLEF58UseViaCutClass();
			}
			read(); // named by propName
			read(); // named by propValue
			expect(';');
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eEnd() throws MalformedLEFDEFException {
			expect(mRuleName);
			return PARSING_CONTROL.DONE;
		}

		private void parserObjectLevel() throws MalformedLEFDEFException {
			PARSING_CONTROL parsingLevel = PARSING_CONTROL.MORE;
			while (parsingLevel == PARSING_CONTROL.MORE) {
				parsingLevel = parseAttributeLevel();
			}
		}

		/**
		 * A keyword with no handler is logged and skipped through tillLEFEOS, whose result decides
		 * whether parsing goes on.
		 */
		private PARSING_CONTROL parseAttributeLevel() throws MalformedLEFDEFException {
			String keyword = read();
			Dispatch r = dispatch.get(keyword.toUpperCase());
			if (r == null) {
				vError("Error parsing 'NONDEFAULTRULE %s'! Keyword '%s' is not in LEF spec. Near line %d. Skipped.", mRuleName,
						keyword, mCurLine);
				return tillLEFEOS();
			}
			return r.run();
		}

		@Override
		public boolean perform() throws MalformedLEFDEFException {
			mRuleName = read();
			if (!mRuleName.isEmpty()) {
				ViaRuleGenerate.get(mSubstrate, mRuleName);

				vrg = ViaRuleGenerate.get(mSubstrate, mRuleName);
				if (vrg == null) {
					vrg = ViaRuleGenerate.create(mSubstrate, mRuleName);
				}

				parserObjectLevel();
				return true;
			}

			throw new MalformedLEFDEFException(fmtErrMsg("Failed to find ruleName", "NONDEFAULTRULE ruleName"));
		}

	}

	/**
	 * Tracks a set of functions that must each run: every added function gets its own bit,
	 * which is toggled when the function runs.
	 */
	public static class MandatorySetRule {
		private static final int STARTING_BIT = 0x40000000;
		/**
		 * Bits are handed out from bit 30 downward, so at most 31 functions can be added before
		 * designatedBit reaches 0. For example, three adds leave accumulated at 0x70000000, and
		 * running the first function clears 0x40000000.
		 */
		int designatedBit = 0x40000000;
		int accumulated = 0;
		int accumulatedCopy;

		int getDesignatedBit() {
			int x = designatedBit;
			assert x != 0 : "MandatorySetRule can only support up to 31 functions! Consider using long version!";
			accumulated |= x;
			designatedBit >>= 1;
			return x;
		}

		/**
		 * Saves the pattern of added bits. reset restores it, so every function must run again
		 * before isOK holds.
		 */
		void lock() {
			accumulatedCopy = accumulated;
		}

		void reset() {
			accumulated = accumulatedCopy;
		}

		void setBit(int bit2set) {
			// Toggling means a function that runs twice sets its bit again. isOK holds only when
			// each function has run an odd number of times.
			accumulated ^= bit2set;
			// XOR(exclusiveOR) will toggle the resulted bits.
		}

		VoidFunction add(VoidFunction f) {
			int bit2set = getDesignatedBit();
			return () -> {
				setBit(bit2set);
				f.run();
			};
		}

		boolean isOK() {
			return accumulated == 0;
		}

	}

	private static class ViaRule {

		static class ViaRuleLayer {
			final String name;
			final boolean horizontal;
			final double minWidth;
			final double maxWidth;

			ViaRuleLayer(String name, boolean horizontal, double minWidth, double maxWidth) {
				this.name = name;
				this.horizontal = horizontal;
				this.minWidth = minWidth;
				this.maxWidth = maxWidth;
			}

			/**
			 * NaN width limits mark a layer that was given no width range.
			 */
			ViaRuleLayer(String name, boolean horizontal) {
				this.name = name;
				this.horizontal = horizontal;
				this.minWidth = Double.NaN;
				this.maxWidth = Double.NaN;
			}
		}

		List<ViaRuleLayer> vrls = new ArrayList<>();
		List<String> vias = new LinkedList<>();
		Map<String, String> properties = new HashMap<>();

		ViaRule() {
		}

		void addViaRuleLayer(String layerName, boolean isHorizontal, double minWidth, double maxWidth) {
			vrls.add(new ViaRuleLayer(layerName, isHorizontal, minWidth, maxWidth));
		}

		void addViaRuleLayer(String layerName, boolean isHorizontal) {
			vrls.add(new ViaRuleLayer(layerName, isHorizontal));
		}

		void addVia(String viaName) {
			vias.add(viaName);
		}

		void addProperty(String propName, String propVal) {
			properties.put(propName, propVal);
		}
	}

	interface StatementParser {
		String parse() throws MalformedLEFDEFException;

		String getSyntaxKeyword();
	}

	/**
	 * The flag selects LEF (true) or DEF (false) handling of the rule layers.
	 */
	private ReaderLEFDEFViaRule readerLEFViaViaRule = new ReaderLEFDEFViaRule(true); // this parser parses the rule layers in LEF VIA.
	private ReaderLEFDEFViaRule readerDEFViaViaRule = new ReaderLEFDEFViaRule(false); // this parser parses the rule layers in DEF VIA.

}

// vim: set ts=4 sw=4 noet :
