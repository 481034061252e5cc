/*
 * Keeps unit definitions (a name, a scale to internal storage units, display decimal places and a
 * scale to a reference unit) in a registry that returns one shared instance per equivalent
 * definition. A static block places the predefined units into a default registry when the class
 * loads. Registry.add looks up an equivalent entry before inserting, and lookup filters the
 * registry's entries by type and then tests each with equiv. Distance fixes the reference unit to
 * micron.
 */
package com.velvevik.orbit;

import com.google.common.base.Objects;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.ProcessingIterator;

import java.util.HashSet;
import java.util.LinkedHashSet;

public  abstract class UnitDef {
  
  /**
   * The two entries differ in internalPer (1000000 vs 1000), so they are not equivalent and both
   * get registered.
   */
  protected static final UnitDef[] PREDEF_UNITS = {
      new UnitDef.Distance(
          "Micron stored in picometers", "micron",
          1000000L, 3, 1000000L),
      new UnitDef.Distance(
          "Micron stored in nanometers", "micron",
          1000L, 3, 1000L)
  };

  /**
   * A default static registry for unit definitions. 
   */
  protected static final Registry gDefaultRegistry = new Registry();

  static {
    // This runs after gDefaultRegistry is assigned because static initializers run in text order;
    // if it came before that field, getRegistry would return null here.
    for (UnitDef ud : PREDEF_UNITS) {
      getRegistry().add(ud);
    }
  }
  
  public static Registry getRegistry() {
    return gDefaultRegistry;
  }
  
  
  public static class Registry {

    /**
     * Insertion order is kept, so lookup returns the earliest registered equivalent.
     */
    protected HashSet<UnitDef> mDefinedUnits = new LinkedHashSet<UnitDef>();

    public Registry() {
    }

    /**
     * Returns the already-registered equivalent instead of ud when one exists, so callers should
     * use the return value. Because desc is not compared, a second unit that differs only in desc
     * is not added.
     */
    public <T extends UnitDef> T add(T ud) {
      T exist = lookup(ud);
      if (exist != null) {
        return exist;
      } else {
        mDefinedUnits.add(ud);
        return ud;
      }
    }

    public <T extends UnitDef> Iterable<T> get(final Class<T> type) {
      return new ProcessingIterator<UnitDef,T>(mDefinedUnits.iterator()) {
        @Override
        @SuppressWarnings("unchecked")
        protected T process(UnitDef ud) {
          // Subclass instances pass this check, but equiv later requires the exact class.
          return type.isAssignableFrom(ud.getClass()) ? (T) ud : null;
        }
      };
    }

    @SuppressWarnings("unchecked")
    public <T extends UnitDef> T lookup( T ref ) {
      // The search type is ref's runtime class, so a Distance reference only matches Distance
      // entries.
      T res = lookup( 
          (Class<T>) ref.getClass(),
          ref.getName(),
          ref.getInternalPer(),
          ref.getDisplayDecimalPlaces(),
          ref.getKnownUnitName(),
          ref.getInternalPerKnown() );
      return res;
    }

    public <T extends UnitDef> T lookup( Class<T> type, 
        String name, long internalPer, int displayDecimalPlaces,
        String knownUnitName, long internalPerKnown) {
      for ( T ud : get(type)) {
        if (ud.equiv(
            type, 
            name, internalPer, displayDecimalPlaces, 
            knownUnitName, internalPerKnown)) {
          return ud;
        }
      }
      return null;
    }

  }

  public UnitDef( 
      String desc, String name, long internalPer, int displayDecimalPlaces,
      String knownUnitName, long internalPerKnown
  ) {
    this.desc = desc;
    this.name = name;
    this.internalPer = internalPer;
    this.displayDecimalPlaces = displayDecimalPlaces;
   
    this.knownUnitName = knownUnitName;
    this.internalPerKnown = internalPerKnown;
  }

  protected String desc;
  protected String name;
  protected long internalPer;
  
  protected int displayDecimalPlaces;

  protected String knownUnitName;   
  protected long internalPerKnown;

  public String getDesc() {
    return desc;
  }

  public String getName() {
    return name;
  }

  public long getInternalPer() {
    return internalPer;
  }

  public int getDisplayDecimalPlaces() {
    return displayDecimalPlaces;
  }

  public String getKnownUnitName() {
    return knownUnitName;
  }

  public long getInternalPerKnown() {
    return internalPerKnown;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode( new Object[] {
        getClass(),
        getDesc(),
        getName(),
        getInternalPer(),
        getDisplayDecimalPlaces(),
        getKnownUnitName(),
        getInternalPerKnown()
    } );
  }
  
  @Override
  public boolean equals(Object other) {
    // Compares desc but not the runtime class, unlike equiv.
    if ( !(other instanceof UnitDef) ) {
      return false;
    }
    UnitDef o = (UnitDef) other;
    return 
        Objects.equal(desc, o.desc) &&
        Objects.equal(name, o.name) &&
        internalPer == o.internalPer &&
        Objects.equal(knownUnitName, o.knownUnitName) &&
        displayDecimalPlaces == o.displayDecimalPlaces &&
        internalPerKnown == o.internalPerKnown;
  }
  
  @Override
  public String toString() {
    return AUtil.toString(this);
  }

  /**
   * Returns false for null.
   */
  public boolean equiv(UnitDef other) {
    if (other == null) {
      return false;
    } else {
      return equiv(
          other.getClass(),
          other.getName(), 
          other.getInternalPer(),
          other.getDisplayDecimalPlaces(),
          other.getKnownUnitName(),
          other.getInternalPerKnown() 
      );
    }
  }

  public boolean equiv(
      Class<?> type,
      String name, long internalPer, int displayDecimalPlaces,
      String knownUnitName, long internalPerKnown
  ) {
    // Ignores desc and requires identical classes; primitives are boxed for Objects.equal, which
    // compares them by value.
    return
        Objects.equal(type, getClass()) &&
        Objects.equal(name, getName()) &&
        Objects.equal(internalPer, getInternalPer()) &&
        Objects.equal(displayDecimalPlaces, getDisplayDecimalPlaces()) &&
        Objects.equal(knownUnitName, getKnownUnitName()) &&
        Objects.equal(internalPerKnown, getInternalPerKnown());
  }  
     
  public static class Distance extends UnitDef {

    public Distance( 
        String desc, String name, long internalPer, int displayDecimalPlaces,
        long internalPerMicron
    ) {
      // For example, Distance("d", "micron", 1000, 3, 1000) yields knownUnitName "micron" and
      // internalPerKnown 1000.
      super(
          desc, name, internalPer, displayDecimalPlaces, 
          UnitDef.Distance.KNOWN_UNIT, internalPerMicron );
    }

    public static final String KNOWN_UNIT = "micron";
    
  }
  
 
  
}
