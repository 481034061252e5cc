package com.velvevik.orbit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Term;

/**
 * Device templates to reuse when a netlist is imported: a module is taken from the library when a
 * component meets every spec given (its name, substrate, instance name, ports).
 */
public class ComponentLibrary {

	//! one component: a template with the names it is found by
	public static class CompDesc {
		protected final DeviceTemplate mDevT;

		public CompDesc(DeviceTemplate devT) {
			mDevT = devT;
		}

		public DeviceTemplate getDeviceTemplate() {
			return mDevT;
		}

		public String getName() {
			return mDevT.getName();
		}

		public String getSubstrateName() {
			return mDevT.getSubstrate() == null ? null : mDevT.getSubstrate().getName();
		}

		//! the names of the template's terms (its ports)
		public List<String> getPortNames() {
			List<String> l = new ArrayList<>();
			for (Term t : mDevT.getTerms())
				l.add(t.getName());
			return l;
		}

		//! the names of the devices the template is placed as
		public List<String> getDeviceNames() {
			List<String> l = new ArrayList<>();
			for (Device d : mDevT.getDeviceInstances())
				l.add(d.getName());
			return l;
		}

		@Override
		public String toString() {
			return getName();
		}
	}

	//! a condition on a component; a spec made from a null value accepts every component
	@FunctionalInterface
	public interface Spec extends Predicate<CompDesc> {

		static Spec verilogName(String name) {
			return c -> name == null || name.equals(c.getName());
		}

		static Spec targetSubstrateName(String name) {
			return c -> name == null || name.equals(c.getSubstrateName());
		}

		//! a component placed as a device of that name, or never placed
		static Spec deviceName(String name) {
			return c -> {
				if (name == null)
					return true;
				List<String> names = c.getDeviceNames();
				return names.isEmpty() || names.contains(name);
			};
		}

		static Spec numberOfPorts(long n) {
			return c -> c.getPortNames().size() == n;
		}

		static Spec portNames(List<String> names) {
			return c -> names == null || c.getPortNames().containsAll(names);
		}
	}

	protected final List<CompDesc> mComps = new ArrayList<>();

	//! every template of db
	public ComponentLibrary(Db db) {
		if (db != null)
			for (DeviceTemplate t : db.getObjects(DeviceTemplate.class))
				mComps.add(new CompDesc(t));
	}

	public ComponentLibrary(Collection<DeviceTemplate> templates) {
		for (DeviceTemplate t : templates)
			mComps.add(new CompDesc(t));
	}

	public List<CompDesc> getComponents() {
		return mComps;
	}

	//! the first component that meets every spec
	public Optional<CompDesc> getComponent(Spec... specs) {
		for (CompDesc c : mComps) {
			boolean ok = true;
			for (Spec s : specs)
				ok &= s == null || s.test(c);
			if (ok)
				return Optional.of(c);
		}
		return Optional.empty();
	}
}
