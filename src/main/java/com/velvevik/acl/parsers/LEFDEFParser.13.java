package com.velvevik.acl.parsers;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Parser for LEF and DEF files.
 */
public class LEFDEFParser extends TokenParser {
	public static class MalformedLEFDEFException extends Exception {
		private final String mDetailedMessage;

		public MalformedLEFDEFException(String message) {
			mDetailedMessage = message;
		}

		/**
		 * A call with only a message string resolves to the single-argument constructor, so a '%'
		 * in it is never treated as a format.
		 */
		public MalformedLEFDEFException(String format, Object... args) {
			this(String.format(format, args));
		}

		@Override
		public String getMessage() {
			String msg = super.getMessage();
			// No message is passed to the Exception constructor, so super.getMessage() is null and
			// the detailed message is returned on its own.
			return msg == null || msg.isEmpty() ? mDetailedMessage : mDetailedMessage + msg;
		}
	}

	interface ParserLEFDEFStatement {
		boolean perform() throws MalformedLEFDEFException;
	}

	// The DeviceTemplate type a macro gets until its CLASS says otherwise.
	public static final DeviceTemplate.Type DefaultMacroType = DeviceTemplate.Type.CORE;
	/**
	 * Context object to provide shared information between LEFDEFParser instances working on the same
	 * LEF/DEF substrate.
	 */
	public static class Context {
		public static Context create(){
			return new Context();
		}
		
		/**
		 * A null unit name or null DBU factor is simply not copied onto the templates.
		 */
		protected String mLefUnitName = null;
		protected Double mLefDbuPerLefUnit = null;
		protected LinkedList<DeviceTemplate> mCreatedDeviceTemplates = new LinkedList<DeviceTemplate>();
	}
	/**
	 * The field key is the class name plus ".MD5", e.g.
	 * "com.velvevik.acl.parsers.LEFDEFParser.MD5".
	 */
	public static final String FLDNAME_MD5 = String.format("%s.%s", LEFDEFParser.class.getName(), "MD5");
	private Db mDb;
	private DeviceTemplate mCurrentDeviceTemplate;
	private Optional<String> mFileMD5 = Optional.empty();
	private boolean mReadBlocks = true;
	private boolean mReadCores = true;
	private boolean mReadCovers = true;
	private boolean mReadEndCaps = true;
	private boolean mReadRings = true;

	private Substrate mSubstrate;
	protected LinkedList<DeviceTemplate> mUnscaledDeviceTemplates = new LinkedList<>();
	protected boolean mIgnoreExistingTemplates = true;
	/**
	 * Regular expression selecting the OBS layers to read. If null, no OBS layer is read.
	 */
	protected String mObstacleLayerToRead = null;
	protected boolean mUpdateExistingTemplates = false;
	private Set<String> mReplacedLEFs;

	enum PARSING_CONTROL {
		DONE, MORE
	}

	/**
	 * A parsing function for one keyword.
	 */
	@FunctionalInterface
	interface Dispatch {
		PARSING_CONTROL run() throws MalformedLEFDEFException;
	}

	/**
	 * A single reader is shared by the OBS sections of all macros.
	 */
	private ReaderLayerGeometries readerLayerGeometries = new ReaderLayerGeometries();
	/**
	 * The {@link ParserLEFDEFStatement parser} of a LEF/DEF macro.
	 */
	private class ParserMacro implements ParserLEFDEFStatement {
		// Offset of the macro ORIGIN in database units.
		long templateDx = 0;
		long templateDy = 0;
		// if true, the template is removed again after the macro is read
		boolean doNotAdd = false;
		/**
		 * A pointer to the current DeviceTemplate instance.
		 */
		DeviceTemplate mDeviceTemplate = null;

		DeviceTemplate getTemplate() {
			return mDeviceTemplate;
		}

		private ParserMacro() {
			// Keys are upper case and parseAttributeLevel upper-cases the keyword before lookup,
			// so macro keywords match in any case. A duplicate key would make Map.ofEntries throw.
			dispatch = Map.ofEntries(Map.entry("CLASS", (Dispatch) this::eClass),
					Map.entry("FIXEDMASK", (Dispatch) this::eFixedMask),
					Map.entry("FOREIGN", (Dispatch) this::eForeign),
					Map.entry("ORIGIN", (Dispatch) this::eOrigin),
					Map.entry("EEQ", (Dispatch) this::eEEQ),
					Map.entry("SIZE", (Dispatch) this::eSize),
					Map.entry("SYMMETRY", (Dispatch) this::eSymmetry),
					Map.entry("SITE", (Dispatch) this::eSite),
					Map.entry("PIN", (Dispatch) this::ePin),
					Map.entry("OBS", (Dispatch) this::eOBS),
					Map.entry("DENSITY", (Dispatch) this::eDensity),
					Map.entry("PROPERTY", (Dispatch) this::eProperty),
					Map.entry("END", (Dispatch) this::eEnd));
			// Kept per ParserMacro instance, so each skipped OBS layer name is reported once
			// across all macros read by this parser.
			mDidShowSkipInfo = new HashSet<>();
		}

		private PARSING_CONTROL eClass() throws MalformedLEFDEFException {
			String type = read().toUpperCase();
			if (type.equals("COVER"))
				processClassCover();
			else if (type.equals("RING"))
				processClassRing();
			else if (type.equals("BLOCK"))
				processClassBlock();
			else if (type.equals("PAD"))
				processClassPad();
			else if (type.equals("CORE"))
				processClassCore();
			else if (type.equals("ENDCAP"))
				processClassEndcap();
			else
				throw new MalformedLEFDEFException(fmtErrMsg("Unknown CLASS: " + type + " in MACRO " + mDeviceTemplate.getName()));
			expect(';');
			return PARSING_CONTROL.MORE;
		}

		/**
		 * FIXEDMASK has no value; only the ';' is consumed.
		 */
		private PARSING_CONTROL eFixedMask() throws MalformedLEFDEFException {
			expect(';');
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eForeign() throws MalformedLEFDEFException {
			// FOREIGN cellName [pt [orient]] ;
			try {
				String foreignCellName = read();
				if (foreignCellName.isEmpty())
					throw new MalformedLEFDEFException(fmtErrMsg("Failed to find foreignCellName in " + section));
				APoint2D pt = null;
				String orient = "";
				// A null value means no point follows the cell name, so only ';' may come next.
				Double v = aDouble();
				if (v != null) {
					long ptx = toDB(v);
					long pty = toDB(eDouble());
					pt = new APoint2D(ptx, pty);
					if (accept(';')) {
						// (passed)
					} else {
						orient = read();
						expect(';');
					}
				} else {
					expect(';');
				}
				// Values are stored only after the closing ';' has been read. A statement that
				// fails stores nothing.
				mDeviceTemplate.setValue("LEFDEF.FOREIGN", foreignCellName);
				if (pt != null)
					mDeviceTemplate.setValue("LEFDEF.FOREIGN.PT", pt);
				if (!orient.isEmpty())
					mDeviceTemplate.setValue("LEFDEF.FOREIGN.ORIENT", orient);
				return PARSING_CONTROL.MORE;
			} catch (NumberFormatException e) {
				String err = fmtErrMsg("pt");
				throw new MalformedLEFDEFException(err);
			}
		}

		private PARSING_CONTROL eOrigin() throws MalformedLEFDEFException {
			processOrigin();
			expect(';');
			return PARSING_CONTROL.MORE;
		}

		/**
		 * The EEQ name is read and discarded.
		 */
		private PARSING_CONTROL eEEQ() throws MalformedLEFDEFException {
			read();
			expect(';');
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eSize() throws MalformedLEFDEFException {
			processSize();
			expect(';');
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eSymmetry() throws MalformedLEFDEFException {
			eLEFSymmetry();
			return PARSING_CONTROL.MORE;
		}

		/**
		 * SITE takes one name and at most one more token before ';'. Both are discarded.
		 */
		private PARSING_CONTROL eSite() throws MalformedLEFDEFException {
			read();
			if (accept(';')) {
				// (passed)
			} else {
				read();
				expect(';');
			}
			return PARSING_CONTROL.MORE;
		}

		ParserMacroPin parserMacroPin = null;

		/**
		 * One ParserMacroPin is created lazily and reused for every PIN of every macro.
		 */
		private ParserMacroPin getParserMacroPin() {
			if (parserMacroPin == null)
				parserMacroPin = new ParserMacroPin(this);
			return parserMacroPin;
		}

		private PARSING_CONTROL ePin() throws MalformedLEFDEFException {
			parserMacroPin = getParserMacroPin();
			parserMacroPin.perform();
			return PARSING_CONTROL.MORE;
		}

		/**
		 * Compiled pattern of {@link #mObstacleLayerToRead}, created on first use.
		 */
		private Pattern readOBSLayers = null;
		/**
		 * Layers whose skip message has already been shown.
		 */
		private Set<String> mDidShowSkipInfo;
		/**
		 * The section being parsed, used in error messages.
		 */
		String section;
		/**
		 * The name of the macro being parsed. A member because it is to be compared to the value after keyword 'END'.
		 */
		String mMacroName;

		/**
		 * Compiled on first use only; a later change to mObstacleLayerToRead has no effect on this
		 * instance.
		 */
		Pattern getReadOBSLayers() {
			if (readOBSLayers == null)
				readOBSLayers = Pattern.compile(mObstacleLayerToRead);
			return readOBSLayers;
		}

		/**
		 * Return a boolean value as to whether a obstacle layer shall be read.
		 * <p>
		 * If no layer pattern is supplied the function returns false.
		 * @param layerName the name of the obstacle layer
		 * @return boolean value, as to whether to read
		 */
		private boolean isOBSLayer(String layerName) {
			if (mObstacleLayerToRead == null)
				return false;
			// find() accepts a match anywhere in the name, so the pattern "M1" also selects "M10"
			// and "VIAM1".
			return getReadOBSLayers().matcher(layerName).find();
		}

		private PARSING_CONTROL eOBS() throws MalformedLEFDEFException {
			readerLayerGeometries.perform();
			List<LayerGeometry> lgs = readerLayerGeometries.getLayerGeometries();
			List<LayerGeometry> doLgs = new LinkedList<>();
			for (LayerGeometry lg : lgs) {
				boolean doLayer;
				String layerName = lg.getLayerName();
				if (layerName == null || layerName.isEmpty())
					continue; // ignore a missing layer name
				doLayer = isOBSLayer(layerName);
				if (doLayer == false) {
					if (!mDidShowSkipInfo.contains(layerName)) {
						mDidShowSkipInfo.add(layerName);
						vDetails("Skip layer %s as it is not in read OBS layers pattern.", layerName);
					}
				} else {
					doLgs.add(lg);
				}
			}
			// The OBS section must close with END. A missing END fails here, before any obstacle
			// is created.
			expect(LEFDEFSyntax.KW_END);
			applyOBS(doLgs);
			return PARSING_CONTROL.MORE;
		}

		/**
		 * An empty list creates no Obstacle. Otherwise all shapes of the selected layers in one
		 * OBS section go into a single Routing obstacle.
		 */
		private void applyOBS(List<LayerGeometry> lgs) throws MalformedLEFDEFException {
			if (lgs.isEmpty())
				return;
			Obstacle obs = Obstacle.create(mDb, Obstacle.ObstacleType.Routing, mCurrentDeviceTemplate);
			for (LayerGeometry lg : lgs) {
				String layerName = lg.getLayerName();
				Layer l = getLayer(layerName);
				List<LayerShape> s = lg.convertToLayerShapes(l);
				for (LayerShape ls : s)
					obs.addLayerShape(ls);
			}
		}

		/**
		 * Skips a DENSITY section up to its END.
		 * @return {@link PARSING_CONTROL#MORE}
		 */
		private PARSING_CONTROL eDensity() {
			// Everything up to and including the next END is discarded.
			after(LEFDEFSyntax.KW_END);
			return PARSING_CONTROL.MORE;
		}

		/**
		 * Parses a PROPERTY statement of the macro.
		 * <p>
		 * <b>Possible side effect: </b>When the property oioDefOutIgnore is non-zero, the current template is marked
		 * to be ignored on write.
		 * @throws MalformedLEFDEFException
		 */
		private PARSING_CONTROL eProperty() throws MalformedLEFDEFException {
			processProperty();
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eEnd() throws MalformedLEFDEFException {
			// END must be followed by this macro's own name. DONE stops parserObjectLevel.
			expect(mMacroName);
			return PARSING_CONTROL.DONE;
		}

		/**
		 * Read and parse the statements of a MACRO ... END macroName section.
		 * @throws MalformedLEFDEFException failed to use expect() to read a certain keyword
		 */
		private void parserObjectLevel() throws MalformedLEFDEFException {
			PARSING_CONTROL parsingLevel = PARSING_CONTROL.MORE;
			while (parsingLevel == PARSING_CONTROL.MORE) {
				parsingLevel = parseAttributeLevel();
			}
			return;
		}

		private PARSING_CONTROL parseAttributeLevel() throws MalformedLEFDEFException {
			String keyword;
			// Stray ';' tokens are reported and skipped, so they never reach the keyword lookup.
			while (";".equals(keyword = read())) {
				vError("UNEXPECTED ';' near line %d.", mCurLine);
			}
			Dispatch r = dispatch.get(keyword.toUpperCase());
			if (r == null) {
				vWarn("Error parsing 'MACRO %s'! Keyword '%s' is not in LEF spec. Near line %d. Skipped.", mMacroName, keyword,
						mCurLine);
				// An unknown keyword is skipped to the end of its statement. The result of
				// tillLEFEOS decides whether the macro continues.
				return tillLEFEOS();
			}
			return r.run();
		}

		/**
		 * A map from the keyword to its parsing function.
		 *
		 * Parsing functions are supposed to employ {@link LEFDEFParser} functions that exit on reading ";"/"END" + keyword.
		 */
		Map<String, Dispatch> dispatch;

		@Override
		public boolean perform() throws MalformedLEFDEFException {
			// MACRO macroName
			mMacroName = read();
			if (mMacroName.isEmpty())
				throw new MalformedLEFDEFException(fmtErrMsg("No macroName found!", "MACRO macroName"));
			section = "MACRO " + mMacroName;
			// Reset selectively for each loop of macro reading
			templateDx = 0;
			templateDy = 0;
			doNotAdd = false;

			vDebug("Reading template '%s'.", mMacroName);
			DeviceTemplate existingTemplate = DeviceTemplate.getDeviceTemplate(mSubstrate, mMacroName);
			if (existingTemplate != null && mIgnoreExistingTemplates) {
				vDebug("DeviceTemplate '%s' already exists, ignore the macro by that name.", mMacroName);
				mCurrentDeviceTemplate = null;
				// With mIgnoreExistingTemplates set, the whole macro is skipped through its "END
				// name" and no template is created.
				return after(LEFDEFSyntax.KW_END, mMacroName);
			}
			// With the third argument true, the returned template may carry a different name than
			// the macro. Line 395 and the end of perform test for that.
			mDeviceTemplate = DeviceTemplate.create(mSubstrate, mMacroName, !mIgnoreExistingTemplates);
			mUnscaledDeviceTemplates.add(mDeviceTemplate);
			Context context = getContext();
			context.mCreatedDeviceTemplates.add(mDeviceTemplate);
			if (context.mLefUnitName != null)
				mDeviceTemplate.setValue("sourceUnitName", context.mLefUnitName);
			if (context.mLefDbuPerLefUnit != null)
				mDeviceTemplate.setValue("sourceUnitDbuPer", context.mLefDbuPerLefUnit);
			if (mDeviceTemplate.getName().equals(mMacroName) || mUpdateExistingTemplates)
				;
			else
				vDebug("The template '%s' already exists in the design, the macro is being read into a new template named '%s'. The existing template will be replaced momentarily.",
						mMacroName,
						mDeviceTemplate.getName());
			mDeviceTemplate.setSourceType(DeviceTemplate.SourceType.LEFDEF);
			mDeviceTemplate.setSourceFile(mFileName);
			mDeviceTemplate.setSourceFileModifiedTime(getFile().lastModified());

			// When no MD5 is known, templates get no FLDNAME_MD5 value.
			mFileMD5.ifPresent(md5 -> mDeviceTemplate.setValue(FLDNAME_MD5, md5));
			mCurrentDeviceTemplate = mDeviceTemplate;
			// CORE is only a default. A CLASS statement may change it, or mark the template for
			// removal.
			mCurrentDeviceTemplate.setType(DeviceTemplate.Type.CORE);// defaulted to core, can be changed
			mDeviceTemplate.setSubstrate(mSubstrate);
			// Dispatch
			parserObjectLevel();
			int pinsCountWithNoArea = 0;
			// Without SIZE, the bounds start from a zero rectangle at the origin and are grown by
			// every pin that has bounds.
			if (mCurrentDeviceTemplate.getBounds() == null) {
				vWarn("Macro '%s' does not seem to have any SIZE defined. The bounds will be defined by PIN extents.",
						mMacroName);
				ARect fake = new ARect(0, 0, 0, 0);
				for (PinTemplate pt : mCurrentDeviceTemplate.getPins()) {
					ARect r = pt.getBounds();
					if (r != null)
						fake.expand(pt.getBounds());
					else
						pinsCountWithNoArea++;
				}
				if (pinsCountWithNoArea > 0)
					vWarn("Macro " + mMacroName + " has " + pinsCountWithNoArea + " pins with no area defined.");
				mCurrentDeviceTemplate.setBounds(fake);
			}
			// Set by the last CLASS read. The template is taken out of the context list and
			// deleted after the whole macro has been parsed.
			if (doNotAdd) {
				getContext().mCreatedDeviceTemplates.remove(mCurrentDeviceTemplate);
				mCurrentDeviceTemplate.deleteFromDb();
			} else if (mDeviceTemplate.getName().equals(mMacroName) || !mUpdateExistingTemplates)
				;
			else {
				// The order matters: the existing template is replaced and deleted before the new
				// one takes the macro name, so the name is free when setName runs.
				markSourceReplaced(existingTemplate);
				existingTemplate.replaceWith(mDeviceTemplate);
				existingTemplate.deleteFromDb();
				mDeviceTemplate.setName(mMacroName);
			}
			return true;
		}

		private void markSourceReplaced(DeviceTemplate dt) {
			mReplacedLEFs.add(dt.getSourceFile());
		}

		private void processSize() throws MalformedLEFDEFException {
			try {
				double xSize = eDouble();
				expect(LEFDEFSyntax.KW_BY);
				double ySize = eDouble();
				APoint2D ll = APoint2D.Zero();
				// The size is placed at (0,0) and shifted by the ORIGIN offset. With an offset of
				// (100,200) and a size of (1000,500) in database units, the bounds become
				// (-100,-200)-(900,300).
				APoint2D ur = new APoint2D(lefToDB(xSize), lefToDB(ySize));
				ARect r = ARect.create(ll, ur);
				r.moveBy(-templateDx, -templateDy);
				mCurrentDeviceTemplate.setBounds(r);
			} catch (NumberFormatException e) {
				String err = fmtErrMsg("SIZE " + "width BY height");
				throw new MalformedLEFDEFException(err);
			}
		}

		private void processClassCover() {
			DeviceTemplate.Type type;
			if (accept(LEFDEFSyntax.KW_BUMP)) {
				type = DeviceTemplate.Type.BUMP;
			} else {
				type = DeviceTemplate.Type.COVER;
			}
			// A cover marked BUMP gets the BUMP type. Either kind is dropped when covers are not
			// read.
			doNotAdd = !mReadCovers;
			if (mReadCovers)
				mCurrentDeviceTemplate.setType(type);
		}

		private void processClassRing() {
			doNotAdd = !mReadRings;
			if (mReadRings)
				mCurrentDeviceTemplate.setType(DeviceTemplate.Type.RING);
		}

		private void processClassBlock() {
			doNotAdd = !mReadBlocks;
			if (mReadBlocks) {

				if (accept(LEFDEFSyntax.KW_BLOCK_BLACKBOX)) {
					mCurrentDeviceTemplate.setType(DeviceTemplate.Type.HARDMACRO);
				} else if (accept(LEFDEFSyntax.KW_BLOCK_SOFT)) {
					mCurrentDeviceTemplate.setType(DeviceTemplate.Type.SOFTMACRO);
				} else {
					mCurrentDeviceTemplate.setType(DeviceTemplate.Type.BLOCK);
				}
			}
		}

		private void processClassPad() {
			// the optional PAD subtype is consumed but does not change the type
			if (accept(LEFDEFSyntax.KW_INPUT)) {
			} else if (accept(LEFDEFSyntax.KW_OUTPUT)) {
			} else if (accept(LEFDEFSyntax.KW_INOUT)) {
			} else if (accept(LEFDEFSyntax.KW_POWER)) {
			} else if (accept(LEFDEFSyntax.KW_SPACER)) {
			} else if (accept(LEFDEFSyntax.KW_AREAIO)) {
			}
			// PAD has no read flag and leaves doNotAdd unchanged.
			mCurrentDeviceTemplate.setType(DeviceTemplate.Type.PAD);
		}

		private void processClassCore() {
			// the optional CORE subtype is consumed but does not change the type
			if (accept(LEFDEFSyntax.KW_FEEDTHRU)) {
			} else if (accept(LEFDEFSyntax.KW_TIEHIGH)) {
			} else if (accept(LEFDEFSyntax.KW_TIELOW)) {
			} else if (accept(LEFDEFSyntax.KW_SPACER)) {
			} else if (accept(LEFDEFSyntax.KW_ANTENNACELL)) {
			} else if (accept(LEFDEFSyntax.KW_WELLTAP)) {
			}
			doNotAdd = !mReadCores;
			if (mReadCores)
				mCurrentDeviceTemplate.setType(DeviceTemplate.Type.CORE);
		}

		/** Reads the required ENDCAP subtype. */
		private void processClassEndcap() throws MalformedLEFDEFException {
			// The || chain stops at the first accepted keyword, so exactly one subtype is
			// consumed.
			if (accept(LEFDEFSyntax.KW_PRE) || accept(LEFDEFSyntax.KW_POST) || accept(LEFDEFSyntax.KW_TOPLEFT)
					|| accept(LEFDEFSyntax.KW_TOPRIGHT) || accept(LEFDEFSyntax.KW_BOTTOMLEFT)
					|| accept(LEFDEFSyntax.KW_BOTTOMRIGHT)) {
			} else {
				// The offending token is consumed to build the message.
				throw new MalformedLEFDEFException(
						fmtErrMsg(read(), "PRE | POST | TOPLEFT | TOPRIGHT | BOTTOMLEFT | BOTTOMRIGHT"));
			}
			doNotAdd = !mReadEndCaps;
			if (mReadEndCaps)
				mCurrentDeviceTemplate.setType(DeviceTemplate.Type.ENDCAP);
		}

		/**
		 * ORIGIN x y ;
		 * @throws MalformedLEFDEFException
		 */
		private void processOrigin() throws MalformedLEFDEFException {
			try {
				// If SIZE came first, its bounds are shifted here instead. Each ORIGIN statement
				// shifts the bounds again.
				templateDx = lefToDB(eDouble());
				templateDy = lefToDB(eDouble());
				ARect r = mCurrentDeviceTemplate.getBB();
				r.moveBy(-templateDx, -templateDy);
				mCurrentDeviceTemplate.setBounds(new ARect(r));
			} catch (NumberFormatException e) {
				String err = fmtErrMsg("ORIGIN " + "pt ");
				throw new MalformedLEFDEFException(err);
			}
		}

		/**
		 * Reads a LEF PROPERTY statement.
		 * @throws MalformedLEFDEFException
		 */
		private void processProperty() throws MalformedLEFDEFException {
			PropertyValue pv = parseProperty("MACRO");
			// The value must parse as an integer. Any other text raises NumberFormatException from
			// here.
			if (pv.getDesc() != null && pv.getDesc().name.equals("oioDefOutIgnore")
					&& Integer.parseInt(pv.getValue()) != 0)
				mDeviceTemplate.setValue("LEFDEF.ignoreOnWrite", true);
		}
	}
}
