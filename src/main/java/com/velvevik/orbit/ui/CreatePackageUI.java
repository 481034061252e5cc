package com.velvevik.orbit.ui;

import java.awt.Component;

/**
 * Class that provides the UI interface to create a package.
 *
 * @deprecated providing package creation type does not matter.
 */
@Deprecated
public class CreatePackageUI
    extends CreatePackageWizard {
  /**
   * @param owner Owner of the UI object that is being created.
   * @deprecated use {@link #CreatePackageUI(java.awt.Component)} instead.
   */
  @Deprecated
  public CreatePackageUI(Component owner, String typeName) {
    // typeName is ignored, and both constructors build the same wizard for the given owner.
    this(owner);
  }

  public CreatePackageUI(Component owner) {
    super(owner);
  }
}
