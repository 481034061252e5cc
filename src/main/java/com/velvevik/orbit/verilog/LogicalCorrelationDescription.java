package com.velvevik.orbit.verilog;

/**
 * One finding of the Verilog-to-design correlation: the object's name, an HTML description of
 * where it was found, and which kind of mismatch it is.
 */
public class LogicalCorrelationDescription {
	public enum Type {
		/** In Verilog, net not in the design. */
		IVND,
		/** In Verilog, hierarchical net not in the design. */
		IVHND,
		/** Not in Verilog, in the design. */
		NVID,
		/** In Verilog and in the design. */
		IVID,
		/** In Verilog, in the design more than once or with a problem. */
		IVIDP
	}

	public String name;
	public String description;
	public Type type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return String.format("%s %s: %s", type, name, description);
	}
}
