/*
 * Loads parsed Verilog modules into the design database, making or reusing one device template per
 * module and filling it with terms, nets, child devices and net merges. `process` creates a
 * `V2DevTProcessor` for each correlated module and runs every processor through three passes:
 * declarations, then child instances, then `assign` merges. Child-instance work reads the port
 * list of the child's own processor, so every declaration pass must finish first. An optional
 * overwrite pass deletes database objects that the Verilog does not describe. `VerilogTermTable`
 * listens to term and net events while the run lasts and is detached at the end.
 */
package com.velvevik.orbit.verilog;

import antlr.collections.AST;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.ASingletonItr;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.TermMap;
import com.velvevik.acl.verilog.VerilogSyntax;
import com.velvevik.orbit.ComponentLibrary;
import com.velvevik.orbit.cmd.NetCommands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class VerilogToDbProcessor
{
	/**
	 * Database that every template, net, term and device lookup and creation goes through; it is
	 * fixed at construction.
	 */
	private final Db mDb;
	private String mDefaultSubstrateName = null;
	private ComponentLibrary mCompLib = null;
	private boolean mIsOverwrite = false;
	private boolean mIsOverwritePG = false;
	private boolean mIsOverwriteBump = false;
	private boolean mSynthesizeChildTemplates = true;
	/**
	 * Cache of bus terms per template, used to find child ports when the child template has no
	 * processor in this run.
	 */
	private final VerilogTermTable mTermTable;

	/**
	 * One processor per template built in `process`. `updateChildDev` uses it to find the
	 * processor of a child instance's template. HashMap iteration order fixes the order in which
	 * templates are handled within each pass.
	 */
	private final Map<DeviceTemplate, V2DevTProcessor> mDevT2Processor = new HashMap<>();
	/**
	 * Maps a template name to the device (instance) names it is used under in the top module.
	 * `getDTRelation` fills it, and `getCompLibDevT` reads it as a hint for the component library.
	 */
	private final Map<String, Set<String>> mDTRelation = new HashMap<>();


	public VerilogToDbProcessor(Db db)
	{
		mDb = db;
		// Has to come after `mDb` is assigned, because `VerilogTermTable` reads `mDb` in its field
		// initializer and constructor and registers its listeners there.
		mTermTable = new VerilogTermTable();
	}

	public void setDefaultSubstrate(String subsrtateName)
	{
		mDefaultSubstrateName = subsrtateName;
	}

	public void setComponentLibrary(ComponentLibrary lib)
	{
		mCompLib = lib;
	}

	public void setIsOverwriteExisting(boolean b)
	{
		mIsOverwrite = b;
	}

	public void setIsOverwritePG(boolean b)
	{
		mIsOverwritePG = b;
	}

	public void setIsOverwriteBump(boolean b)
	{
		mIsOverwriteBump = b;
	}

	/**
	 * Always returns true. Problems are logged rather than reported through the result.
	 */
	public boolean process(VerilogToDbCorrelation.Correlation correlation)
	{
		for(VerilogToDbCorrelation.Correlated correlated : correlation.getCorrelated())
		{
			// A correlation with no existing template gets one, either from the component library
			// or newly synthesized on the default substrate.
			DeviceTemplate devT = correlated.getDeviceTemplate().orElseGet(() -> createDeviceTemplate(correlated));
			assert devT != null;
			V2DevTProcessor devTProcessor = newV2DevTProcessor(correlated, devT);
			mDevT2Processor.put(devT, devTProcessor);
		}

		//build ast relationship
		mDevT2Processor.forEach((k, v) -> v.processTemplate());
		// The passes must run in this order. Port connections call `getPortName` and `getPortSize`
		// on the child's processor, and those need the child's `processTemplate` to have set
		// `mPortList`. Merges from `assign` statements then run after every connection lookup, so
		// nets named in `mName2VNodeDef` are not deleted too early.
		mDevT2Processor.forEach((k, v) -> v.processChildInst());
		mDevT2Processor.forEach((k, v) -> v.processAssignment());

		//replace existing
		overwriteExisting();

		// Detaches the database listeners. Nothing in this run uses the term table after this
		// point.
		mTermTable.close();

		return true;
	}

	/**
	 * Finds or creates the default substrate and builds a template for the correlated module on
	 * it.
	 */
	private DeviceTemplate createDeviceTemplate(VerilogToDbCorrelation.Correlated correlated)
	{ // create new device template
		String substrateName = getDefaultSubstrateName();
		Substrate substrate = Substrate.getSubstrate(mDb, substrateName);
		if(substrate == null)
		{ // create new substrate
			substrate = Substrate.create(mDb, substrateName);
		}

		DeviceTemplate newDevT = createDeviceTemplate(substrate, correlated);
		return newDevT;
	}

	private V2DevTProcessor newV2DevTProcessor(VerilogToDbCorrelation.Correlated correlated, DeviceTemplate devT)
	{
		return new V2DevTProcessor(correlated.getModuleAst(), devT);
	}

	/**
	 * Prefers a component-library match. If there is none, it creates an empty template marked as
	 * synthesized, named after the Verilog module.
	 */
	private DeviceTemplate createDeviceTemplate(Substrate substrate, VerilogToDbCorrelation.Correlated correlated)
	{
		String dtName = correlated.getModuleName();
		assert DeviceTemplate.getDeviceTemplate(substrate, dtName) == null;

		DeviceTemplate compLibDevT = getCompLibDevT(substrate, correlated);
		if(compLibDevT != null)
			return compLibDevT;

		DeviceTemplate devT = DeviceTemplate.create(substrate, dtName, false);
		devT.setIsSynthesized(true);
		ALog.flogInfo("Synthesized DeviceTemplate '%s' for Substrate '%s'.", dtName, substrate.getName());
		return devT;
	}

	/**
	 * Returns null when no library is configured or nothing matches. A match is asked for by
	 * module name, target substrate, port count and, if known, one device name taken from
	 * `mDTRelation`.
	 */
	private DeviceTemplate getCompLibDevT(Substrate substrate, VerilogToDbCorrelation.Correlated correlated)
	{
		if(mCompLib == null)
			return null;

		String dtName = correlated.getModuleName();
		// the top module tells which device names its child templates are instantiated as
		if(dtName.equals(getDefaultSubstrateName()))
			getDTRelation(correlated);

		// Only templates handled after the top module have an entry here. `iterator().next()` on
		// the HashSet picks an arbitrary one of its device names, and `dvName` stays null when
		// there is no entry.
		String dvName = null;
		if(mDTRelation.containsKey(dtName))
			dvName = mDTRelation.get(dtName).iterator().next();

		// Sums the identifiers across every port-list node of the module. For example, a port list
		// holding a, b and c gives 3.
		long numPorts = getNumPorts(correlated);
		return mCompLib.getComponent(
				ComponentLibrary.Spec.verilogName(dtName),
				ComponentLibrary.Spec.targetSubstrateName(substrate.getName()),
				ComponentLibrary.Spec.deviceName(dvName),
				ComponentLibrary.Spec.numberOfPorts(numPorts))
				.map(ComponentLibrary.CompDesc::getDeviceTemplate)
				.orElse(null);
	}

	/**
	 * Scans the top module's instance nodes (type 170). For each one, the first child is the
	 * template name and its next sibling is the device name, and the pair is added to the set kept
	 * for that template.
	 */
	private void getDTRelation(VerilogToDbCorrelation.Correlated correlated)
	{
		Antlr2Util.children(correlated.getModuleAst())
				.filter(ast -> ast.getType() == 170)
				.forEach(ast ->
				{
					String dtName = ast.getFirstChild().getText();
					String dvName = ast.getFirstChild().getNextSibling().getText();
					if(mDTRelation.containsKey(dtName))
					{
						mDTRelation.get(dtName).add(dvName);
					}
					else
					{
						Set<String> dvSet = new HashSet<>();
						dvSet.add(dvName);
						mDTRelation.put(dtName, dvSet);
					}
				});
	}

	/**
	 * Does nothing unless overwrite is enabled. When it is, each processor deletes and unmaps
	 * database content that the Verilog did not define.
	 */
	private void overwriteExisting()
	{
		if(mIsOverwrite)
			mDevT2Processor.forEach((k, v) -> v.processOverwrite());
	}

	/**
	 * Resolved lazily and cached, so the first call fixes the name unless `setDefaultSubstrate`
	 * has already supplied one.
	 */
	private String getDefaultSubstrateName()
	{
		if(mDefaultSubstrateName == null)
			mDefaultSubstrateName = Verilog.getDefaultImportSubstrateName(mDb);
		return mDefaultSubstrateName;
	}

	/**
	 * Fills one template from one module AST. `processTemplate` gathers ports, nets, instances and
	 * assignments. The later passes connect child instances, merge assigned nets and, optionally,
	 * remove leftovers.
	 */
	private class V2DevTProcessor
	{
		private final AST mAstModule;
		private final DeviceTemplate mDevT;

		/**
		 * Identifiers of the module's port list. It stays null until a port-list node has been
		 * seen, and `isPort` and `getPortSize` need it to be set.
		 */
		private List<String> mPortList;
		/**
		 * Verilog name to the nets it denotes, one net for a scalar and one per bit for a bus. A
		 * port entry holds null until its declaration replaces it.
		 */
		private Map<String, VNodeDef> mName2VNodeDef = new HashMap<String, VNodeDef>();
		/**
		 * Port name to the template terms it denotes. Child instances in other templates use it to
		 * find connection targets.
		 */
		private Map<String, TermVNodeDef> mName2TermVNodeDef = new HashMap<String, TermVNodeDef>();

		/**
		 * One per instance statement, kept in source order.
		 */
		protected List<V2ChildDevProcessor> mV2ChildDevProcessors = new LinkedList<>();
		/**
		 * Child devices created in this run, used for counting in the log message.
		 */
		protected List<Device> mSynthesizedDevices = new LinkedList<>();
		/**
		 * Groups of nets that `assign` statements tie together. They are merged during
		 * `processAssignment`.
		 */
		private AssignmentInfo mAssignmentInfos = new AssignmentInfo();

		public V2DevTProcessor(AST astModule, DeviceTemplate devT)
		{
			mAstModule = astModule;
			mDevT = devT;
		}

		public DeviceTemplate getDeviceTemplate()
		{
			return mDevT;
		}

		public String getModuleName()
		{
			return Verilog.getModuleName(mDevT);
		}

		/**
		 * `mPortList` must already be set by a port-list node, or this call fails.
		 */
		public boolean isPort(String name)
		{
			return mPortList.contains(name);
		}

		/**
		 * Returns null for an index at or beyond the port count, and callers treat that as no
		 * child port.
		 */
		public String getPortName(int index)
		{
			if(getPortSize() > index)
				return mPortList.get(index);
			else
				return null;
		}

		/**
		 * Logs an error for a name outside the port list but still returns whatever term entry
		 * exists, which may be null.
		 */
		public TermVNodeDef getTermPort(String name)
		{
			if(!isPort(name))
				ALog.flogError("Port '%s' is not defined in the port list of module '%s'.", name, getModuleName());
			return mName2TermVNodeDef.get(name);
		}

		private int getPortSize()
		{
			return mPortList.size();
		}


		/**
		 * Sends each top-level child of the module AST to its handler by node type. Types 34, 35
		 * and 36 are declarations with direction IN, OUT and INOUT. Types 168, 169, 170 and 53 go
		 * to the net, port-list, instance and assignment handlers. Any other type is skipped.
		 */
		public void processTemplate()
		{
			Antlr2Util.children(mAstModule).forEach(ast ->
			{
				switch(ast.getType())
				{
					case 34:
						updatePortDirectionAndRange(ast, Net.Direction.IN);
						break;
					case 35:
						updatePortDirectionAndRange(ast, Net.Direction.OUT);
						break;
					case 36:
						updatePortDirectionAndRange(ast, Net.Direction.INOUT);
						break;
					case 168:
						updateNet(ast);
						break;
					case 169:
						updatePortList(ast);
						break;
					case 170:
						loadModuleInst(ast);
						break;
					case 53:
						loadAssign(ast);
						break;
            default:
              break;
				}
			});
		}

		/**
		 * Creates or finds each child device and connects its ports. It logs how many devices had
		 * to be created.
		 */
		public void processChildInst()
		{
			updateChildern();

			if(!mSynthesizedDevices.isEmpty())
				ALog.flogInfo("Synthesized %s child devices in '%s'.", mSynthesizedDevices.size(), mDevT.getKeyStr());
		}

		public void processAssignment()
		{
			mAssignmentInfos.process();
		}

		/**
		 * Order matters here: children, then terms and nets, then unmapping of child terms that no
		 * connection touched.
		 */
		public void processOverwrite()
		{
			removeNonDefinedChild();
			removeNonDefinedPortWire();
			processOverWriteChildDev();
		}

		private void updatePortList(AST ast)
		{
			// Keeps only identifier nodes, so punctuation nodes in the list are dropped.
			mPortList = Antlr2Util.children(ast)
					.filter(node -> isVerilogIdentifier(node))
					.map(AST::getText)
					.collect(Collectors.toList());

			// Places a null entry for each port. Until a declaration arrives, `getNetsOfNode`
			// treats the name as having no nets.
			mPortList.forEach(port -> mName2VNodeDef.put(port, null));
		}

		private void updatePortDirectionAndRange(AST literal, Net.Direction dir)
		{
			// The first child may be a net-type node. The identifiers being declared are taken
			// from it and all its following siblings.
			AST astNetType = literal.getFirstChild();
			List<String> portNames = Antlr2Util.nodeAndFollowingSiblings(astNetType)
					.filter(node -> isVerilogIdentifier(node))
					.map(AST::getText)
					.collect(Collectors.toList());
			checkPortDefinition(portNames);

			// A first child of type 14 marks a ranged declaration. Msb is the next node, and lsb
			// comes two nodes after msb when the node between them is of type 15. For example, a
			// range of 7 and 0 gives msb 7 and lsb 0, while a single index 3 gives msb and lsb
			// both 3.
			if(astNetType != null && astNetType.getType() == 14) //netType
			{ //bus
				AST astMsb = astNetType.getNextSibling();
				AST astLsb;
				if(astMsb.getNextSibling().getType() == 15)
				{
					astLsb = astMsb.getNextSibling().getNextSibling();
				}
				else
				{ // single index, lsb equals msb
					astLsb = null;
				}

				int msb = Integer.parseInt(astMsb.toString());
				int lsb = (astLsb == null) ? msb : Integer.parseInt(astLsb.toString());
				updateBusPort(dir, portNames, msb, lsb);
			}
			else
			{
				updatePort(portNames, dir);
			}
		}

		private void checkPortDefinition(List<String> portNames)
		{
			portNames.forEach(this::checkPortDefinition);
		}

		private void checkPortDefinition(String portName)
		{
			if(!isPort(portName))
				ALog.flogWarn("Port '%s' declares in module '%s' does not define in the port list.", portName, mDevT.getName());
		}

		/**
		 * Creates or finds the terms for bits msb to lsb, gives them the type that matches the
		 * direction, and records both the terms and their nets.
		 */
		private void updateBusPort(Net.Direction dir, String portName, int msb, int lsb)
		{
			Term.Type termType = Term.Type.get(dir);
			List<Term> terms = Term.getOrCreateTerms(getDeviceTemplate(), portName, msb, lsb).collect(Collectors.toList());
			terms.forEach(term -> term.setType(termType));
			mName2TermVNodeDef.put(portName, new TermBusVNodeDef(terms));

			List<Net> nets = new ArrayList<>(terms.size());
			for(Term term : terms)
			{
				Net net = term.getNet();
				// With overwrite on, each term's net comes from `uniquifyNet` rather than
				// `getNet`, and that net is the one recorded and given the direction.
				if(mIsOverwrite)
					net = term.uniquifyNet();

				net.setDirection(dir);
				nets.add(net);
			}

			mName2VNodeDef.put(portName, new BusVNodeDef(portName, msb, lsb, nets));
		}

		/**
		 * Scalar version of `updateBusPort`: one term, one net.
		 */
		private void updatePort(String portName, Net.Direction dir)
		{
			Term.Type termType = Term.Type.get(dir);
			Term term = Term.getOrCreateTerm(getDeviceTemplate(), portName);
			term.setType(termType);
			mName2TermVNodeDef.put(portName, new TermBitVNodeDef(term));

			Net net = term.getNet();
			if(mIsOverwrite)
				net = term.uniquifyNet();

			net.setDirection(dir);
			mName2VNodeDef.put(portName, new BitVNodeDef(portName, net));
		}

		private void updateBusPort(Net.Direction dir, List<String> portNames, int msb, int lsb)
		{
			portNames.forEach(portName -> updateBusPort(dir, portName, msb, lsb));
		}

		private void updatePort(List<String> portNames, Net.Direction dir)
		{
			portNames.forEach(portName -> updatePort(portName, dir));
		}

		/**
		 * Handles a net declaration. Every identifier after the net-type node is declared with
		 * that same net type and range.
		 */
		private void updateNet(AST astNet)
		{
			AST astNetType = astNet.getFirstChild();
			Antlr2Util.nodeAndFollowingSiblings(astNetType)
			.filter(node -> isVerilogIdentifier(node))
			.map(AST::getText)
			.forEach(name -> updateNet(name, astNetType));
		}

		private void updateNet(String name, AST astNetType)
		{
			// Unlike a port declaration, the range node here is checked on the sibling after the
			// net type, and msb and lsb sit one node further along.
			if(astNetType.getNextSibling().getType() == 14)
			{
				AST astMsb = astNetType.getNextSibling().getNextSibling();
				AST astLsb;
				if(astMsb.getNextSibling().getType() == 15)
				{
					astLsb = astMsb.getNextSibling().getNextSibling();
				}
				else
				{ // single index, lsb equals msb
					astLsb = null;
				}

				int msb = Integer.parseInt(astMsb.toString());
				int lsb = (astLsb == null) ? msb : Integer.parseInt(astLsb.toString());
				List<Net> nets = getOrCreateNets(mDevT, name, msb, lsb).collect(Collectors.toList());
				// Nets declared `supply1` or `supply0` are classified as power or ground. Any
				// other net type is left unclassified.
				classifyNetType(astNetType, nets);
				mName2VNodeDef.put(name, new BusVNodeDef(name, msb, lsb, nets));
				// A name that is both a port and a declared net also gets term entries that point
				// at these nets.
				if(isPort(name))
					classifyAsTerm(name, nets);
			}
			else
			{
				Net net = getOrCreateNet(mDevT, name);
				ArrayList<Net> nets = AUtil.arrayList(new Net[]{net});
				classifyNetType(astNetType, nets);
				mName2VNodeDef.put(name, new BitVNodeDef(name, net));
				if(isPort(name))
					classifyAsTerm(name, net);
			}
		}

		private void classifyNetType(AST astNetType, List<Net> nets)
		{
			// Compares the net type's text with the supply keywords; other types need no
			// classification.
			String netTypeStr = astNetType.getText();
			if(netTypeStr.equals(SUPPLY1_STRING))
				classifyAsPower(nets);
			else if(netTypeStr.equals(SUPPLY0_STRING))
				classifyAsGround(nets);
		}

		private void classifyAsGround(List<Net> nets)
		{
			// The personality is looked up once, using the first net's name, and applied to every
			// bit. `nets` must not be empty.
			String name = nets.get(0).getName();
			Personality personality = NetCommands.getPowerNetPersonality(mDevT, name);
			for(Net net : nets)
				NetCommands.classifyAsGround(net, personality);
		}

		private void classifyAsPower(List<Net> nets)
		{
			String name = nets.get(0).getName();
			Personality personality = NetCommands.getPowerNetPersonality(mDevT, name);
			for(Net net : nets)
				NetCommands.classifyAsPower(net, personality);
		}

		/**
		 * Binds one term per bus bit, in the same order as the nets.
		 */
		private void classifyAsTerm(String portName, List<Net> nets)
		{
			List<Term> terms = new ArrayList<Term>(nets.size());
			nets.forEach(net ->
			{
				Term term = getNetTerm(net);
				terms.add(term);
			});
			mName2TermVNodeDef.put(portName, new TermBusVNodeDef(terms));
		}

		private void classifyAsTerm(String portName, Net net)
		{
			Term term = getNetTerm(net);
			mName2TermVNodeDef.put(portName, new TermBitVNodeDef(term));
		}

		/**
		 * Finds the term named like the net, creates one if there is none, and rebinds it if it
		 * points at a different net.
		 */
		private Term getNetTerm(Net net)
		{
			Term term = getDeviceTemplate().getTerm(net.getName());
			if(term == null)
				term = Term.create(net);
			else if(term.getNet() != net)
				term.setNet(net);
			return term;
		}

		/**
		 * Only the first child of the instance node is kept. `V2ChildDevProcessor` walks its
		 * siblings later.
		 */
		private void loadModuleInst(AST astModuleInst)
		{
			loadV2ChildDevProcessor(astModuleInst.getFirstChild());
		}

		private void loadV2ChildDevProcessor(AST astChildModule)
		{
			mV2ChildDevProcessors.add(new V2ChildDevProcessor(astChildModule));
		}

		private void loadAssign(AST ast)
		{
			// `ast` is the assign node itself. The left side starts at its next sibling, and the
			// right side follows the first node of type 20 found from there.
			AST astLhs = ast.getNextSibling();
			List<Net> lhs = getParentNets(astLhs);
			Optional<AST> optAstAssign = Antlr2Util.nodeOrFollowingSiblingOfType(astLhs, 20);
			if (optAstAssign.isPresent())
			{
				AST astRhs = optAstAssign.get().getNextSibling();
				List<Net> rhs = getParentNets(astRhs);
				updateAssign(lhs, rhs);
			}
			else
			{
				ALog.logWarn(new Exception(), "Error processing assignment, it is being ignored: assign %s", ast.getText());
				assert false;
			}
		}

		/**
		 * Pairs bits position by position and puts each pair in one merge group. On a width
		 * mismatch the extra bits of the longer side are left out. For example, a two-bit left
		 * side with a three-bit right side pairs only the first two bits.
		 */
		private void updateAssign(List<Net> lhs, List<Net> rhs)
		{
			assert !lhs.isEmpty() && !rhs.isEmpty();

			Iterator<Net> lhsItr = lhs.iterator();
			Iterator<Net> rhsItr = rhs.iterator();

			while(lhsItr.hasNext() && rhsItr.hasNext())
			{
				Net lhsNet = lhsItr.next();
				Net rhsNet = rhsItr.next();
				mAssignmentInfos.addNetGroup(lhsNet, rhsNet);
			}
		}

		private void updateChildern()
		{
			mV2ChildDevProcessors.forEach(V2ChildDevProcessor::process);
		}

		/**
		 * Deletes any existing child of the template that no instance statement produced. Bump
		 * devices are kept unless bump overwrite is on.
		 */
		private void removeNonDefinedChild()
		{
			Set<Device> verilogChildern = new HashSet<>();
			for(V2ChildDevProcessor childProcessor : mV2ChildDevProcessors)
			{
				Device dev = childProcessor.getDevice();
				if(dev != null)
					verilogChildern.add(dev);
			}

			DeviceTemplate devT = getDeviceTemplate();
			if(devT == null)
				return;

			for(Device dbChild : AUtil.<Device>arrayList(devT.getChildren()))
			{
				if(!verilogChildern.contains(dbChild))
				{
					if(!mIsOverwriteBump && dbChild.isBump())
						continue;
					dbChild.deleteFromDb();
				}
			}
		}

		private void removeNonDefinedPortWire()
		{
			removeNonDefinedPort();
			removeNonDefinedWire();
		}

		/**
		 * Deletes template terms that no port entry refers to. Power and ground terms are kept
		 * unless PG overwrite is on.
		 */
		private void removeNonDefinedPort()
		{
			Set<Term> verilogPors = new HashSet<>();
			for(TermVNodeDef nodeDef : mName2TermVNodeDef.values())
			{
				verilogPors.addAll(nodeDef.getTerms());
			}

			for(Term dbTerm : AUtil.<Term>arrayList(getDeviceTemplate().getTerms()))
			{
				if(!verilogPors.contains(dbTerm))
				{
					if(!mIsOverwritePG && dbTerm.isPowerGound())
						continue;
					dbTerm.deleteFromDb();
				}
			}
		}

		/**
		 * Deletes nets that no Verilog name refers to. Unused nets are skipped, and so are power
		 * nets unless PG overwrite is on.
		 */
		private void removeNonDefinedWire()
		{
			Set<Net> verilogPortWires = new HashSet<>();
			for(VNodeDef nodeDef : mName2VNodeDef.values())
			{
				verilogPortWires.addAll(nodeDef.getNets());
			}

			List<Net> dbNets = AUtil.<Net>arrayList(getDeviceTemplate().getNets());
			for(Net dbNet : dbNets)
			{
				if(!verilogPortWires.contains(dbNet))
				{ // delete none defined net
					if(dbNet.isUnused())
						continue;
					if(!mIsOverwritePG && Net.isPowerNet(dbNet))
						continue;
					dbNet.deleteFromDb();
				}
			}
		}

		private void processOverWriteChildDev()
		{
			mV2ChildDevProcessors.forEach(V2ChildDevProcessor::processOverwrite);
		}

		/**
		 * An expression of node type 12 is a concatenation and gives the nets of all its parts in
		 * order. Any other expression is a single name or slice.
		 */
		private List<Net> getParentNets(AST astParent)
		{
			if(astParent.getType() == 12) // concatenation
			{
				return getConcatenationParentNets(astParent);
			}
			else
			{
				return getNonConcatenationParentNets(astParent);
			}
		}

		/**
		 * Prefers nets already recorded for the name. If there are none, for example for a port
		 * with no declaration, it gets or creates nets in the template by name or slice.
		 */
		private List<Net> getNonConcatenationParentNets(AST astParent)
		{
			SliceOrNet parentNode = getSliceOrNet(astParent);
			List<Net> parentNets = getNets(parentNode);
			if(parentNets.isEmpty())
			{
				parentNets = getOrCreateNets(mDevT, parentNode).collect(Collectors.toList());
			}

			return parentNets;
		}

		/**
		 * Starts at the concatenation node and reads the part just after the current node. It then
		 * moves to the next node of type 9 or 13, and stops once the current node is of type 13.
		 * Part nets are appended in source order.
		 */
		private List<Net> getConcatenationParentNets(AST astParent)
		{
			List<Net> parentNets = new LinkedList<>();
			AST curAst = astParent;
			while(curAst.getType() != 13)
			{
				List<Net> curParentNets = getNonConcatenationParentNets(curAst.getNextSibling());
				parentNets.addAll(curParentNets);
				Optional<AST> optAstNext = Antlr2Util.nodeOrFollowingSiblingOfType(curAst.getNextSibling(), 9, 13);
				if (optAstNext.isPresent())
				{
					curAst = optAstNext.get();
				}
				else
				{
					assert false;
				}
			}

			return parentNets;
		}

		private List<Net> getNets(SliceOrNet sliceOrNet)
		{
			if(sliceOrNet.isSlice())
			{
				return getNets(sliceOrNet.getSliceInfo());
			}
			else
			{
				return getNetsOfNode(sliceOrNet.getText());
			}
		}

		/**
		 * A slice of a name recorded as a scalar, or not recorded at all, logs an error and yields
		 * no nets.
		 */
		private List<Net> getNets(SliceInfo sliceInfo)
		{
			String nodeName = sliceInfo.getName();
			VNodeDef vNodeDef = mName2VNodeDef.get(nodeName);
			if(vNodeDef instanceof BusVNodeDef)
			{
				BusVNodeDef busVNodeDef = (BusVNodeDef)vNodeDef;
				return busVNodeDef.getNets(sliceInfo.getMsb(), sliceInfo.getLsb());
			}
			else
			{
				ALog.flogError("Cannot select part of scalar '%s' in '%s'", sliceInfo.getText(), mDevT.getName());
				return Collections.emptyList();
			}
		}

		private List<Net> getNetsOfNode(String nodeName)
		{
			VNodeDef vNodeDef = mName2VNodeDef.get(nodeName);
			if(vNodeDef == null)
				return Collections.emptyList();
			else
				return vNodeDef.getNets();
		}


		/**
		 * Handles one instance statement: it resolves or creates the child device and maps its
		 * terms to parent nets.
		 */
		private class V2ChildDevProcessor
		{
			protected AST mAstChildModule;
			/**
			 * Processor of the child's template, if that template is being imported in this run.
			 * When it is null, child ports are looked up in the database instead.
			 */
			protected V2DevTProcessor mV2ChildDevTProcessor;
			/**
			 * Null when the instance is ignored or conflicts with an existing child, and then no
			 * connections are made.
			 */
			protected Device mChild;
			/**
			 * Child terms that some connection touched. The overwrite pass unmaps the rest.
			 */
			private Set<Term> mProcessedPorts = new HashSet<>();

			public V2ChildDevProcessor(AST astChildModule)
			{
				mAstChildModule = astChildModule;
			}

			public void process()
			{
				updateChildDev();
				updatePortConnections();
			}

			public Device getDevice()
			{
				return mChild;
			}

			public void processOverwrite()
			{
				upmapNonProcessedPort();
			}

			/**
			 * The instance name is the sibling after the template-name node. An existing child
			 * with a different template is rejected, not replaced.
			 */
			private void updateChildDev()
			{
				String childModuleName = mAstChildModule.getText();
				AST astChildDevice = mAstChildModule.getNextSibling();
				String childName = astChildDevice.getText();
				mChild = mDevT.getChild(childName);
				if(mChild == null)
				{
					mChild = createChildDev(childName);
				}
				else if(!mChild.getTemplate().getName().equals(childModuleName))
				{
					ALog.flogError("Child '%s' of '%s' is defined as module '%s' in the verilog, but have different device template '%s' in the current design.",
							childName, mDevT.getName(), childModuleName, mChild.getTemplate().getName());
					mChild = null;
				}

				if(mChild != null)
				{
					mV2ChildDevTProcessor = mDevT2Processor.get(mChild.getTemplate());
				}
			}

			/**
			 * Creates the device unplaced and moves it to a clear area of the parent.
			 */
			private Device createChildDev(String childName)
			{ // search the parent's substrate, then the default substrate, then a unique template with that name
				Substrate parentSubstrate = mDevT.getSubstrate();
				String childTemplateName = mAstChildModule.getText();
				DeviceTemplate childDevT = parentSubstrate.getDeviceTemplate(childTemplateName);
				if(childDevT == null)
					childDevT = DeviceTemplate.get(mDb, getDefaultSubstrateName(), childTemplateName);
				if(childDevT == null)
				{
					childDevT = Verilog.getDevTsWithName(mDb, childTemplateName).ifExactlyOne().orElse(null);
				}
				if(childDevT == null)
				{
					// When no template can be found and synthesizing is off, the instance is
					// ignored.
					if(!mSynthesizeChildTemplates)
					{
						ALog.logWarn(
								"DeviceTemplate '%s' does not have a child '%s' and unable to find DeviceTemplate '%s' to create the child. The MODULE instance is being ignored.",
								mDevT.getKeyStr(), childName, childTemplateName);
						return null;
					}
					childDevT = createDeviceTemplate(childTemplateName, childName);
				}

				Device newDevice = Device.create(childName, childDevT, mDevT);

				newDevice.setIsPlaced(false);
				newDevice.moveToClearArea();
				mSynthesizedDevices.add(newDevice);
				return newDevice;
			}

			/**
			 * Unlike the outer version, this puts the template on the parent's substrate, and asks
			 * the library with the instance name and port names.
			 */
			private DeviceTemplate createDeviceTemplate(String devTName, String deviceName)
			{  // create new device template
				Substrate substrate = mDevT.getSubstrate();
				assert DeviceTemplate.getDeviceTemplate(substrate, devTName) == null;

				DeviceTemplate compLibDevT = getCompLibDevT(substrate, devTName, deviceName);
				if(compLibDevT != null)
					return compLibDevT;

				DeviceTemplate devT = DeviceTemplate.create(substrate, devTName, false);
				devT.setIsSynthesized(true);
				ALog.flogInfo("Synthesized DeviceTemplate '%s' for Substrate '%s'.", devTName, substrate.getName());
				return devT;
			}

			private DeviceTemplate getCompLibDevT(Substrate substrate, String devTName, String deviceName)
			{
				if(mCompLib == null)
					return null;

				// Only named connections have a first child, so port names come from those, while
				// the port count includes every connection.
				List<String> portNames = getAstPortConnection()
						.filter(ast -> ast.getFirstChild() != null)
						.map(ast -> ast.getFirstChild().getText())
						.collect(Collectors.toList());
				long numPorts = getAstPortConnection().count();
				return mCompLib.getComponent(
						ComponentLibrary.Spec.verilogName(devTName),
						ComponentLibrary.Spec.targetSubstrateName(substrate.getName()),
						ComponentLibrary.Spec.deviceName(deviceName),
						ComponentLibrary.Spec.numberOfPorts(numPorts),
						ComponentLibrary.Spec.portNames(portNames))
						.map(ComponentLibrary.CompDesc::getDeviceTemplate)
						.orElse(null);
			}

			/**
			 * The connection list is the second sibling after the template-name node. Its first
			 * entry's type selects named (173) or positional (172) handling.
			 */
			private void updatePortConnections()
			{
				if(mChild == null)
					return;

				AST astPortConnections = mAstChildModule.getNextSibling().getNextSibling();
				assert astPortConnections.getType() == 171;

				int portConnectionType = astPortConnections.getFirstChild().getType();
				if(portConnectionType == 173) // named port connections
					updateNamedPortConnections();
				else if(portConnectionType == 172) // positional port connections
					updatePortConnectionList();
				else
					assert false;
			}

			/**
			 * Ports are matched by index to the child's port list. A lone connection with no
			 * expression is accepted whatever the child's width, and the child's first port is
			 * unmapped.
			 */
			private void updatePortConnectionList()
			{
				List<AST> astParents = getAstPortConnection()
						.collect(Collectors.toList());
				int parentPortSize = astParents.size();
				int childPortSize = getChildPortSize();

				// When the child has no processor, `getChildPortSize` is 0, so only the lone empty
				// connection can pass. Any other positional instance of it logs the count error.
				if((astParents.size() == 1 && astParents.get(0).getFirstChild() == null) || childPortSize == parentPortSize)
				{
					for(int index = 0;index != parentPortSize;index++)
					{
						assert astParents.get(index) != null && astParents.get(index).getType() == 172;
						AST astParent = astParents.get(index).getFirstChild();
						String childName = getChildPortName(index);
						if(astParent == null && childName != null)
							unmapChildPort(childName);
						else if(childName != null)
							updatePortConnections(astParent, childName);
					}
				}
				else
				{
					ALog.flogError("Wrong number of ports for child '%s' in module '%s'. Expecting %d, got %d.",
							mChild.getName(), getModuleName(), childPortSize, parentPortSize);
				}
			}

			private Stream<AST> getAstPortConnection()
			{
				AST astPortConnections = mAstChildModule.getNextSibling().getNextSibling();
				assert astPortConnections.getType() == 171;
				return Antlr2Util.children(astPortConnections);
			}

			private String getChildPortName(int index)
			{
				if(mV2ChildDevTProcessor == null)
					return null;
				else
					return mV2ChildDevTProcessor.getPortName(index);
			}

			private int getChildPortSize()
			{
				if(mV2ChildDevTProcessor == null)
					return 0;
				else
					return mV2ChildDevTProcessor.getPortSize();
			}

			/**
			 * Each entry names a child port. An entry with no expression leaves that child port
			 * unmapped instead of connected.
			 */
			private void updateNamedPortConnections()
			{
				getAstPortConnection().forEach(ast ->
				{
					assert ast.getType() == 173;
					AST astChildPort = ast.getFirstChild();
					if(astChildPort == null)
					{
						assert false;
						ALog.flogError("Invalid named port connection (no port name specified)%s",
								ast.getLine() == 0 ? "." : String.format(" near line %d.", ast.getLine()));
						return;
					}
					String childName = astChildPort.getText();
					AST astParent = astChildPort.getFirstChild();
					if(astParent == null)
					{
						checkChildPort(childName);
						unmapChildPort(childName);
						return;
					}

					updatePortConnections(astParent, childName);
				});
			}

			/**
			 * Without a processor it makes sure the child template has the term. With one it only
			 * checks the port list and logs the mismatch.
			 */
			private void checkChildPort(String astChildPort)
			{
				if(mV2ChildDevTProcessor == null)
					makeChildPortExist(astChildPort);
				else
					checkChildPortExit(astChildPort);
			}

			protected void makeChildPortExist(String portName)
			{
				if(getChildTerms(portName).isEmpty()) // this means there are no mapping bit-by-bit
					Term.create(portName, mChild.getTemplate());
			}

			private void checkChildPortExit(String portName)
			{
				if(!mV2ChildDevTProcessor.isPort(portName))
					ALog.flogError("Port '%s' of child '%s' in '%s' is not defined in port list of module '%s'",
							portName, mChild.getName(), getModuleName(), mV2ChildDevTProcessor.getModuleName());
			}

			/**
			 * Unmaps every term the name resolves to, including all bits of a bus.
			 */
			protected void unmapChildPort(String portName)
			{
				for(Term term : getChildTerms(portName))
				TermMap.unmap(mChild, term);
			}

			private List<Term> getChildTerms(String childPortName)
			{
				return getChildTerms(childPortName, 0, false);
			}

			/**
			 * With no child processor, existing database terms are used. When there are none and
			 * `isCreate` is set, terms are created: bits numBitParent-1 down to 0 for a wide
			 * parent, or a single term otherwise. For example, an 8-net parent creates bits 7 to
			 * 0.
			 */
			private List<Term> getChildTerms(String childPortName, int numBitParent, boolean isCreate)
			{
				if(mV2ChildDevTProcessor == null)
				{
					List<Term> dbTerms = getDbTerms(childPortName);
					if(dbTerms.isEmpty() && isCreate)
					{
						if(numBitParent > 1)
						{
							return Term.getOrCreateTerms(mChild.getTemplate(), childPortName, numBitParent - 1, 0)
									.collect(Collectors.toList());
						}
						else
						{ // create new
							return AUtil.arrayList(Term.getOrCreateTerm(mChild.getTemplate(), childPortName));
						}
					}
					else
					{
						return dbTerms;
					}
				}
				else
				{
					// Uses the terms the child's processor recorded for its port. A name with no
					// entry yields no terms.
					TermVNodeDef childVNodeDef = mV2ChildDevTProcessor.getTermPort(childPortName);
					return childVNodeDef == null ? Collections.emptyList() : childVNodeDef.getTerms();
				}
			}

			private List<Term> getDbTerms(String childPortName)
			{
				return mTermTable.getDbTerms(mChild.getTemplate(), childPortName);
			}

			private void updatePortConnections(AST astParent, String childName)
			{
				List<Net> parentNets = getParentNets(astParent);
				updatePortConnection(parentNets, childName);
			}

			/**
			 * A width mismatch is only warned about. `mapTerms` then connects as many bits as both
			 * sides have.
			 */
			private void updatePortConnection(List<Net> parentNets, String childName)
			{
				int numBitParent = parentNets.size();
				List<Term> childTerms = getOrCreateChildTerms(childName, numBitParent);
				int numBitChild = childTerms.size();
				if(numBitParent != numBitChild)
				{
					ALog.logWarn("Port '%s' of %s has %d bit, connect to %d bit in %s",
							childName, mChild.getName(), numBitChild, numBitParent, getModuleName());
				}
				mapTerms(parentNets, childTerms);
				addProcessedPorts(childTerms);
			}

			private List<Term> getOrCreateChildTerms(String childPortName, int numBitParent)
			{
				return getChildTerms(childPortName, numBitParent, true);
			}

			/**
			 * Maps child terms to parent nets by position. Any child term left over is unmapped,
			 * and extra parent nets are ignored. For example, 2 nets against 4 terms maps terms 0
			 * and 1 and unmaps terms 2 and 3.
			 */
			private void mapTerms(List<Net> parentNets, List<Term> childTerms)
			{
				final Iterator<Net> parentNetItr = parentNets.iterator();
				final Iterator<Term> childTermItr = childTerms.iterator();
				while(parentNetItr.hasNext() && childTermItr.hasNext())
				{
					Net parentNet = parentNetItr.next();
					Term childTerm = childTermItr.next();
					TermMap.mapChildTerm(mChild, childTerm, parentNet);
				}

				while(childTermItr.hasNext())
				{
					Term childNet = childTermItr.next();
					TermMap.unmap(mChild, childNet);
				}
			}


			/**
			 * Touches only terms that no connection in this run processed and that are mapped to a
			 * parent net. Power and ground terms, and terms on power nets, are kept unless PG
			 * overwrite is on.
			 */
			private void upmapNonProcessedPort()
			{
				for(Term childTerm : getDevice().getTerms())
				{
					if(!isProcessed(childTerm))
					{
						if(!mIsOverwritePG && childTerm.isPowerGound())
							continue;
						Net parentNet = TermMap.getParentNet(getDevice(), childTerm);
						if(parentNet == null)
							continue;
						if(mIsOverwritePG || !Net.isPowerNet(parentNet))
						{
							TermMap.unmap(getDevice(), childTerm);
						}
					}
				}
			}

			private boolean isProcessed(Term childPort)
			{
				return mProcessedPorts.contains(childPort);
			}

			private void addProcessedPorts(List<Term> terms)
			{
				mProcessedPorts.addAll(terms);
			}
		}

		/**
		 * Keeps nets joined by `assign` in disjoint groups. Each group is later merged into one
		 * net.
		 */
		private class AssignmentInfo
		{
			private List<List<Net>> netGroups = new LinkedList<>();
			/**
			 * Every net in a group maps to that same group's list. `addNetGroup` keeps this true
			 * when it merges groups.
			 */
			private Map<Net, List<Net>> net2Group = new HashMap<>();

			public void process()
			{
				netGroups.forEach(this::updatePortAssign);
			}

			private void updatePortAssign(List<Net> group)
			{ // merge every net of the group into the first one
			  // Nets without terms sort first, then by alphanumeric name, so a net with no terms
			  // survives the merge whenever the group has one.
			  Collections.sort(group, WireFirstThenNameComparator);

				Net newNet = group.get(0);
				group.forEach(oldNet ->
				{
					if(oldNet != newNet)
						newNet.mergeAndDelete(oldNet);
				});
				// If a term shares the surviving net's name, the net's attributes are synced with
				// that term.
				Term namedTerm = getDeviceTemplate().getTerm(newNet.getName());
				if(namedTerm != null)
				{
					assert namedTerm.getNet() == newNet;
					newNet.syncAttribute(namedTerm);
				}
			}

			/**
			 * Union step. For example, adding (a,b) then (c,b) gives group [a,b,c]. Adding (d,e)
			 * makes a second group, and a later (a,e) appends [d,e] to the first group and drops
			 * the second.
			 */
			public void addNetGroup(Net net1, Net net2)
			{
				List<Net> group1 = net2Group.get(net1);
				List<Net> group2 = net2Group.get(net2);

				if(group1 != null && group2 != null)
				{
					if(group1 != group2)
					{
						group1.addAll(group2);
						group2.forEach(net -> net2Group.put(net, group1));
						netGroups.remove(group2);
					}
				}
				else if(group1 == null && group2 != null)
				{
					group2.add(net1);
					net2Group.put(net1, group2);
				}
				else if(group1 != null) //group2 == null
				{
					group1.add(net2);
					net2Group.put(net2, group1);
				}
				else
				{
					List<Net> group = AUtil.linkedList(net1, net2);
					netGroups.add(group);
					net2Group.put(net1, group);
					net2Group.put(net2, group);
				}
			}
		}
	}



	/**
	 * A name written as a slice is expanded to its bits. Otherwise existing bit-indexed nets are
	 * used, and if there are none, a single net with that exact name is found or created.
	 */
	private static IterableIterator<Net> getOrCreateNets(DeviceTemplate devT, String verilogName)
	{
		Optional<SliceInfo> sliceInfoOpt = getInfoFromBusSlice(verilogName);

		IterableIterator<Net> netItr = null;
		if(sliceInfoOpt.isPresent())
		{
			SliceInfo sliceInfo = sliceInfoOpt.get();
			netItr = getOrCreateNets(devT, sliceInfo.getName(), sliceInfo.getMsb(), sliceInfo.getLsb());
		}
		else
		{
			netItr = Verilog.getBitIndexedNets(devT, verilogName);
		}

		return netItr.hasNext() ? netItr : ASingletonItr.create(getOrCreateNet(devT, verilogName));
	}

	private static IterableIterator<Net> getOrCreateNets(DeviceTemplate devT, SliceOrNet sliceOrNet)
	{
		if(sliceOrNet.isSlice())
		{
			SliceInfo slice = sliceOrNet.getSliceInfo();
			return getOrCreateNets(devT, slice.getName(), slice.getMsb(), slice.getLsb());
		}
		else
		{
			return getOrCreateNets(devT, sliceOrNet.getText());
		}
	}

	/**
	 * Builds the bit names from `from` to `to` with `VerilogSyntax` and gets or creates a net for
	 * each, dropping nulls.
	 */
	private static IterableIterator<Net> getOrCreateNets(DeviceTemplate devT, String name, int from, int to)
{
	return VerilogSyntax.getBitIndexedNames(name, from, to)
			.mapAndNonNull(indexedName -> getOrCreateNet(devT, indexedName));
	}

	/**
	 * Prefers an existing net. Next it takes the net of a same-named term through `uniquifyNet`,
	 * and only otherwise creates a new net.
	 */
	private static Net getOrCreateNet(DeviceTemplate devT, String netName)
	{
		return Optional.ofNullable(devT.getNet(netName)).orElseGet(() ->
		{
			Term term = devT.getTerm(netName);
			if(term != null)
				return term.uniquifyNet();

			return devT.createNet(netName);
		});
	}

	/**
	 * A bus name together with its declared bounds and one net per bit, stored by list index.
	 */
	private static class BusVNodeDef extends VNodeDef
	{
		private final int mMsb;
		private final int mLsb;
		private final List<Net> mNets;

		protected BusVNodeDef(String portName, int msb, int lsb, List<Net> nets)
		{
			super(portName);
			mMsb = msb;
			mLsb = lsb;
			mNets = nets;
		}

		@Override
		protected List<Net> getNets()
		{
			return mNets;
		}

		/**
		 * Returns no nets, and logs an error, when the slice runs opposite to the declaration or
		 * leaves its bounds.
		 */
		protected List<Net> getNets(int msb, int lsb)
		{
			if(!isSameOrderIndex(msb, lsb))
			{
				ALog.flogError("%s[%d:%d] is out of order.", getName(), msb, lsb);
				return Collections.emptyList();
			}
			else if(!isInRange(msb, lsb))
			{
				ALog.flogError("%s[%d:%d] is out of range.", getName(), msb, lsb);
				return Collections.emptyList();
			}
			else
			{
				// A bit's index is its distance from the declared msb. For example, with a [7:0]
				// declaration, slice [5:2] gives `subList(2, 6)`, four nets. With [0:7], slice
				// [2:5] also gives `subList(2, 6)`.
				return mNets.subList(Math.abs(msb - mMsb), Math.abs(lsb - mMsb) + 1);
			}
		}

		private boolean isSameOrderIndex(long msb, long lsb)
		{
			// Both ranges must be descending or both ascending. With equal msb and lsb, either
			// direction is accepted.
			return mMsb >= mLsb && msb >= lsb || mMsb <= mLsb && msb <= lsb;
		}

		private boolean isInRange(long msb, long lsb)
		{
			long maxBit = Math.max(msb, lsb);
			long minBit = Math.min(msb, lsb);
			return getMinBit() <= minBit && maxBit <= getMaxBit();
		}

		private long getMaxBit()
		{
			return Math.max(mMsb, mLsb);
		}

		private long getMinBit()
		{
			return Math.min(mMsb, mLsb);
		}
	}

	private static class BitVNodeDef extends VNodeDef
	{
		Net mNet;

		protected BitVNodeDef(String portName, Net net)
		{
			super(portName);
			mNet = net;
		}

		@Override
		protected List<Net> getNets()
		{
			return AUtil.<Net>arrayList(mNet);
		}
	}

	/**
	 * Base for the two kinds of entry in `mName2VNodeDef`: a scalar holds one net, a bus holds
	 * several.
	 */
	private static abstract class VNodeDef
	{
		String mPortName;

		protected VNodeDef(String portName)
		{
			this.mPortName = portName;
		}

		protected String getName()
		{
			return mPortName;
		}

		protected abstract List<Net> getNets();
	}

	/**
	 * Holds one term per bus bit.
	 */
	private static class TermBusVNodeDef implements TermVNodeDef
	{
		private final List<Term> mTerms;

		protected TermBusVNodeDef(List<Term> terms)
		{
			mTerms = terms;
		}

		@Override
		public List<Term> getTerms()
		{
			return mTerms;
		}
	}

	/**
	 * Wraps one term as a one-element list.
	 */
	private static class TermBitVNodeDef implements TermVNodeDef
	{
		Term mTerm;

		protected TermBitVNodeDef(Term term)
		{
			mTerm = term;
		}

		@Override
		public List<Term> getTerms()
		{
			return AUtil.<Term>arrayList(mTerm);
		}
	}

	private static interface TermVNodeDef
	{
		public List<Term> getTerms();
	}

	/**
	 * Caches, for each template, the terms whose net name parses as a bus name, grouped by the
	 * parsed base name. Term listeners keep the cache in step with additions, removals and net
	 * changes.
	 */
	private class VerilogTermTable
	{
		private final Map<DeviceTemplate, Map<String, List<Term>>> mBusMap = new HashMap<>();
		private final DbClass.DbObjectAdapter mTermListener;
		private final DbClass.DbObjectAdapter mNetListener;
		/**
		 * Starts out matching whether listeners are enabled. A net rename turns it off for the
		 * rest of the run, and lookups then go through `Term.getBitIndexedTerms`.
		 */
		private boolean cache = mDb.getListenersEnabled();

		private VerilogTermTable()
		{
			DbClass clsTerm = mDb.getDbClass(Term.class);
			DbFieldDef termNetField = clsTerm.getField("net");
			DbClass clsNet = mDb.getDbClass(Net.class);
			DbFieldDef netNameField = clsNet.getField("name");
			assert mDb.getListenersEnabled();

			mTermListener = new DbClass.DbObjectAdapter()
			{
				@Override
				public void addedObject(DbClass.ObjectAdd add)
				{
					// Terms whose net name does not parse as a bus name are not cached.
					if(!cache) return;
					Term term = (Term) add.getDbObject();
					APair<String, Long> t = VerilogSyntax.parseBusName(term.getNet().getName());
					if(t == null) return;

					// The first event for a template builds its whole map from the database; later
					// events update that map.
					Map<String, List<Term>> busMap = mBusMap.computeIfAbsent(term.getDeviceTemplate(), VerilogTermTable.this::buildTerms);
					busMap.computeIfAbsent(t.getFirst(), busName -> new LinkedList<>()).add(term);
				}

				@Override
				public boolean removingObject(DbClass.ObjectRemove remove)
				{
					Term term = (Term) remove.getDbObject();
					APair<String, Long> t = VerilogSyntax.parseBusName(term.getNet().getName());
					if(t == null) return true;

					Map<String, List<Term>> busMap = mBusMap.computeIfAbsent(term.getDeviceTemplate(), VerilogTermTable.this::buildTerms);
					busMap.computeIfAbsent(t.getFirst(), busName -> new LinkedList<>()).remove(term);
					return true;
				}

				@Override
				public void changedObject(DbClass.ObjectChange change)
				{
					// A term moved to another net is removed from the old bus group and added to
					// the new one.
					if(change.getField() == termNetField)
					{
						Net oldNet = (Net) change.getOldValue();
						Net newNet = (Net) change.getNewValue();
						Term term = (Term) change.getObject();
						Map<String, List<Term>> busMap = mBusMap.computeIfAbsent(term.getDeviceTemplate(), VerilogTermTable.this::buildTerms);
						if(oldNet != null)
						{
							APair<String, Long> t = VerilogSyntax.parseBusName(oldNet.getName());
							if(t != null)
								busMap.computeIfAbsent(t.getFirst(), busName -> new LinkedList<>()).remove(term);
						}
						if(newNet != null)
						{
							APair<String, Long> t = VerilogSyntax.parseBusName(newNet.getName());
							if(t != null)
								busMap.computeIfAbsent(t.getFirst(), busName -> new LinkedList<>()).add(term);
						}
					}
				}
			};

			mNetListener = new DbClass.DbObjectAdapter()
			{
				@Override
				public void changedObject(DbClass.ObjectChange change)
				{
					if(change.getField() == netNameField)
					{
						assert false;
						// A renamed net could leave stale bus groups, so the cache is switched
						// off.
						cache = false;
					}
				}
			};

			mDb.getDbClass(Term.class).addObjectListener(mTermListener,
					DbClass.DbObjectEventType.ADDED,
					DbClass.DbObjectEventType.REMOVING,
					DbClass.DbObjectEventType.CHANGED);

			mDb.getDbClass(Net.class).addObjectListener(mNetListener,
					DbClass.DbObjectEventType.CHANGED);
		}

		private Map<String, List<Term>> buildTerms(DeviceTemplate devT)
		{
			Map<String, List<Term>> ret = new HashMap<>();
			for(Term term : devT.getTerms())
			{
				APair<String, Long> t = VerilogSyntax.parseBusName(term.getNet().getName());
				if(t == null) continue;
				ret.computeIfAbsent(t.getFirst(), busName -> new LinkedList<>()).add(term);
			}
			return ret;
		}

		/**
		 * Returns the cached or freshly scanned bus terms for the name. It also appends the term
		 * named exactly `childPortName`, if there is one.
		 */
		private List<Term> getDbTerms(DeviceTemplate childDevT, String childPortName)
		{
			List<Term> dbTerms;
			if(cache)
			{
				dbTerms = new LinkedList<>();
				Map<String, List<Term>> busMap = mBusMap.computeIfAbsent(childDevT, this::buildTerms);
				if(busMap != null)
				{
					if(busMap.containsKey(childPortName))
						dbTerms.addAll(busMap.get(childPortName));
				}
			}
			else
			{
				dbTerms = AUtil.<Term>arrayList(Term.getBitIndexedTerms(childDevT, childPortName));
			}

			Term term = Term.get(childDevT, childPortName);
			if(term != null)
				dbTerms.add(term);

			return dbTerms;
		}

		public void close()
		{
			mDb.getDbClass(Term.class).removeObjectListener(mTermListener,
					DbClass.DbObjectEventType.ADDED,
					DbClass.DbObjectEventType.REMOVING,
					DbClass.DbObjectEventType.CHANGED);

			mDb.getDbClass(Net.class).removeObjectListener(mNetListener,
					DbClass.DbObjectEventType.CHANGED);
		}
	}

	private static long getNumPorts(VerilogToDbCorrelation.Correlated correlated)
	{
		return Antlr2Util.children(correlated.getModuleAst())
				.filter(ast -> ast.getType() == 169)
				.map(ast -> Antlr2Util.children(ast)
						.filter(VerilogToDbProcessor::isVerilogIdentifier)
						.count())
				.reduce(0L, (a, b) -> a + b);
	}

	/**
	 * A bus name with msb and lsb. The two are equal for a single bit.
	 */
	private static class SliceInfo
	{
		String mName;
		int mMsb, mLsb;

		public SliceInfo(String name, int msb, int lsb)
		{
			mName = name;
			mMsb = msb;
			mLsb = lsb;
		}

		public String getName()
		{
			return mName;
		}

		public int getMsb()
		{
			return mMsb;
		}

		public int getLsb()
		{
			return mLsb;
		}

		public String getText()
		{
			return VerilogSyntax.formatNameSlice(mName, mMsb, mLsb);
		}

		public String toString()
		{
			return getText();
		}
	}

	/**
	 * Returns empty when the text does not fully match the slice pattern. When group 4 did not
	 * match, lsb is set equal to msb.
	 */
	private static Optional<SliceInfo> getInfoFromBusSlice(String sliceName)
	{
		Matcher matcher = VerilogSyntax.getNameSliceMatcher(sliceName);

		if(!matcher.matches())
			return Optional.empty();

		String name = matcher.group(1);
		int msb = Integer.parseInt(matcher.group(2));
		int lsb = matcher.group(4) == null ? msb : Integer.parseInt(matcher.group(4));

		return Optional.of(new SliceInfo(name, msb, lsb));
	}

	/**
	 * Holds either a slice or a plain name; the other field stays null.
	 */
	private static class SliceOrNet
	{
		protected SliceInfo mSlice = null;
		protected String mNetName = null;

		public SliceOrNet(SliceInfo slice)
		{
			mSlice = slice;
		}

		public SliceOrNet(String netName)
		{
			mNetName = netName;
		}

		public boolean isSlice()
		{
			return mSlice != null;
		}

		public SliceInfo getSliceInfo()
		{
			return mSlice;
		}

		public String toString()
		{
			return String.format("%s(%s)", mSlice != null ? "Slice" : "Net",
					mSlice != null ? mSlice.toString() : mNetName);
		}

		public String getText()
		{
			return mSlice != null ? mSlice.getText() : mNetName;
		}

	}

	private static final int[] VERILOG_IDENTIFIER_TYPES =
	{
		93,
		94
	};
	/**
	 * Node types counted as identifiers in port lists, declarations and expressions.
	 */
	private static final Set<Integer> VERILOG_IDENTIFIER_TYPES_SET = IntStream.of(VERILOG_IDENTIFIER_TYPES).boxed().collect(Collectors.toSet());

	private static boolean isVerilogIdentifier(int tknType)
	{
		return VERILOG_IDENTIFIER_TYPES_SET.contains(tknType);
	}

	private static boolean isVerilogIdentifier(AST node)
	{
		return isVerilogIdentifier(node.getType());
	}

	/**
	 * An identifier followed by a range becomes a slice. Anything else is used by its text alone.
	 */
	private static SliceOrNet getSliceOrNet(AST ast)
	{
		if(isSliceInfo(ast))
			return new SliceOrNet(getSliceInfo(ast));
		else
			return new SliceOrNet(ast.getText());
	}

	private static SliceInfo getSliceInfo(AST ast)
	{
		assert isSliceInfo(ast);
		AST astLhsMsb = ast.getNextSibling().getNextSibling();
		AST astLhsLsb = null;
		// Msb is two nodes after the identifier. Lsb follows msb by two nodes when the node
		// between them is of type 15, and otherwise equals msb.
		if(astLhsMsb.getNextSibling().getType() == 15)
		{
			astLhsLsb = astLhsMsb.getNextSibling().getNextSibling();
		}

		int msb = Integer.parseInt(astLhsMsb.getText());
		int lsb = (astLhsLsb == null) ? msb : Integer.parseInt(astLhsLsb.getText());
		return new SliceInfo(ast.getText(), msb, lsb);
	}

	// an identifier followed by a bit range
	private static boolean isSliceInfo(AST ast)
	{
		// Requires the next sibling to be of type 14, and some node from `ast` onward to be of
		// type 16.
		return isVerilogIdentifier(ast) &&
				ast.getNextSibling() != null &&
				ast.getNextSibling().getType() == 14 &&
				Antlr2Util.nodeOrFollowingSiblingOfType(ast, 16).isPresent();
	}

	private final static String SUPPLY0_STRING = "supply0";
	private final static String SUPPLY1_STRING = "supply1";

  /**
   * Orders nets without terms before nets with terms, then by alphanumeric name. For example,
   * given a term-bearing "a" and a plain "b", "b" sorts first.
   */
  private static final Comparator<Net> WireFirstThenNameComparator = (a,b) ->
  {
    boolean hasTermA = a.getTerms().hasNext();
    boolean hasTermB = b.getTerms().hasNext();
    if(hasTermA && !hasTermB)
      return 1;

    if(!hasTermA && hasTermB)
      return -1;

    return AAlphaNumComp.comp(a.getName(), b.getName());
  };
}
