package com.velvevik.acl.parsers;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.factory.ViaFactory;
import java.util.LinkedList;
import java.util.Map;

public class LEFDEFParser extends TokenParser {
	public static class MalformedLEFDEFException extends Exception {
		private final String mDetailedMessage;

		public MalformedLEFDEFException(String message) {
			mDetailedMessage = message;
		}

		/**
		 * A call with a single String argument uses the plain constructor, so a '%' in that text
		 * is never treated as a format code.
		 */
		public MalformedLEFDEFException(String format, Object... args) {
			this(String.format(format, args));
		}

		/**
		 * The text is held in mDetailedMessage and not passed to Exception; any non-empty
		 * superclass message is appended after it.
		 */
		@Override public String getMessage() {
			String msg = super.getMessage();
			return msg != null && !msg.isEmpty() ?
					mDetailedMessage + msg : mDetailedMessage;
		}
	}

	interface ParserLEFDEFStatement {
		/**
		 * This method is to perform the parsing
		 * 
		 * @return false if parsing failed.
		 * 
		 */
		public boolean perform() throws MalformedLEFDEFException;
	}

	private Db mDb;
	private String mDesignName = null;
	private boolean mUniqueify = false;
	private String mDivideChar;
	private Substrate mSubstrate;
	protected LinkedList<LayerShape> mUnscaledLayerShapes = new LinkedList<LayerShape>();

	enum PARSING_CONTROL {
		DONE,
		MORE
	};

	@FunctionalInterface
	interface Dispatch {
		PARSING_CONTROL run() throws MalformedLEFDEFException;
	}

	private ReaderLEFDEFViaRule readerDEFViaViaRule = new ReaderLEFDEFViaRule(false);

	private class ParserDefVias implements ParserLEFDEFStatement {
		String viaName = "";
		Map<String, Dispatch> dispatch;

		ParserDefVias() {
			dispatch = Map.ofEntries(
					Map.entry("VIARULE", this::eViaRule),
					Map.entry("RECT", this::eRect),
					Map.entry("POLYGON", this::ePolygon),
					Map.entry(";", this::eEnd)
					);
		}

		private PARSING_CONTROL eViaRule() throws MalformedLEFDEFException
		{
			// The name must be set before parse() so the VIARULE reader builds shapes for the
			// current via.
			readerDEFViaViaRule.setViaName(viaName);
			readerDEFViaViaRule.parse();
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eRect() throws MalformedLEFDEFException
		{
			processRect();
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL ePolygon() throws MalformedLEFDEFException
		{
			processPolygon();
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eEnd() {
			return PARSING_CONTROL.DONE;
		}
		
		private PARSING_CONTROL parseAttributeLevel() throws MalformedLEFDEFException {
			// The '+' is optional here, so the closing ';' can arrive with no '+' before it.
			accept('+');

			String keyword = read();
			// Keywords match case-insensitively; anything not in the dispatch map aborts the whole
			// VIAS section.
			Dispatch r = dispatch.get(keyword.toUpperCase());
			if (r == null)
				throw new MalformedLEFDEFException(fmtErrMsg("Unsupported statement: " + keyword + " in VIAS."));

			return r.run();
		}

		private void parserObjectLevel() throws MalformedLEFDEFException {
			parseViaName();
			// Reads "+ KEYWORD ..." attributes until ';' returns DONE; a via with no attributes is
			// just its name followed by ';'.
			for (PARSING_CONTROL parsingLevel = PARSING_CONTROL.MORE; parsingLevel == PARSING_CONTROL.MORE; parsingLevel = parseAttributeLevel()) ;
		}

		private boolean parseViaName() throws MalformedLEFDEFException {
			viaName = read();
			if (!viaName.isEmpty()) {
				created++;
			} else {
				throw new MalformedLEFDEFException(fmtErrMsg("Unexpected empty viaName"));
			}

			return true;
		}

		long created = 0;


		@Override
		public boolean perform() throws MalformedLEFDEFException  {
			// Returns before any token is read, so the VIAS section is left unconsumed.
			if (mSubstrate == null) {
				vWarn("No substrate! Can not handle VIAS statement in DEF");
				return false;
			}

			// A count that differs from the vias actually read only produces a warning.
			int numVias = eInt();
			expect(';');
			created = 0;
			while (true) {
				if (accept(LEFDEFSyntax.KW_END)) {
					expect(LEFDEFSyntax.KW_VIAS);
					if (numVias != created)
						vWarn ("[VIAS] Read in %d VIAs when there should be %d.", created, numVias);
					else
						vInfo("[VIAS] Read in %d VIAs.", numVias);
					break;
				} else if (accept('-')) {
					parserObjectLevel();
				} else {
					throw new MalformedLEFDEFException(fmtErrMsg("Unhandled " + read()));
				}
			}
			return true;
		}

		private boolean processPolygon() throws MalformedLEFDEFException {
			String layerName = read();
			Layer l = getLayer(layerName);
			// An optional "+ MASK n" comes between the layer name and the coordinates.
			if (accept ('+')) {
				eMask();
			}

			APolygon poly = eDEFPolygon();

			// getOrCreate means every RECT or POLYGON of one via name lands on the same
			// PadTemplate.
			PadTemplate padTemplate = PadTemplate.getOrCreate(mDb, mSubstrate, viaName);
			ViaFactory.setViaMaker(padTemplate, PadTemplate.ViaMakerType.Def);
			LayerShape ls = LayerShape.create(mDb, l, padTemplate, poly);
			mUnscaledLayerShapes.add(ls);
			return true;
		}

		private boolean processRect() throws MalformedLEFDEFException {
			String layerName = read();
			Layer l = getLayer(layerName);
			if (accept ('+')) {
				eMask();
			}

			APoint2D ll = eDEFPoint();
			APoint2D ur = eDEFPoint();

			ARect r = ARect.create(ll, ur);

			PadTemplate padTemplate = PadTemplate.getOrCreate(mDb, mSubstrate, viaName);
			ViaFactory.setViaMaker(padTemplate, PadTemplate.ViaMakerType.Def);
			LayerShape ls = LayerShape.create(mDb, l, padTemplate, r);
			mUnscaledLayerShapes.add(ls);
			return true;
		}
	}

	private String getUniqueDeviceName(String localName) {
		String deviceName;
		// uniqueify device names
		if (mUniqueify) {
			// For example, design "top", divider "/" and name "u1" give "top/u1".
			deviceName = mDesignName + mDivideChar + localName;
		} else {
			deviceName = localName;
		}
		return deviceName;
	}

	private boolean doSpecialNets(boolean readNets, boolean readWires) {
		if (!readNets) {
			// Skipping still consumes tokens up to "END SPECIALNETS" so parsing resumes after the
			// section.
			after(LEFDEFSyntax.KW_END, LEFDEFSyntax.KW_SPECIALNETS);
			vInfo("[SPECIALNETS] Skipped.");
			return true;
		}
		// One shared parser serves both sections; resetWith must run before each perform().
		parserNetsOrSpecialNets.resetWith("SPECIALNETS", readWires, true);
		try {
			return parserNetsOrSpecialNets.perform();
		} catch (MalformedLEFDEFException e) {
			vError ("SPECIALNETS is not compliant with LEFDEF spec. %s", e.getMessage());
			return false;
		}
	}

	private boolean doNets(boolean readNets, boolean readWires) {
		if (!readNets) {
			after(LEFDEFSyntax.KW_END, LEFDEFSyntax.KW_NETS);
			vInfo("[NETS] Skipped.");
			return true;
		}
		parserNetsOrSpecialNets.resetWith("NETS", readWires, false);
		try {
			return parserNetsOrSpecialNets.perform();
		} catch (MalformedLEFDEFException e) {
			vError ("NETS is not compliant with LEFDEF spec. %s", e.getMessage());
			return false;
		}
	}

	private ParserNetsOrSpecialNets parserNetsOrSpecialNets = new ParserNetsOrSpecialNets();

}
