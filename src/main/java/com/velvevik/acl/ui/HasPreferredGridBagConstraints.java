/*
 * Lets an object supply its own preferred GridBagConstraints.
 */
package com.velvevik.acl.ui;

import java.awt.GridBagConstraints;

public interface HasPreferredGridBagConstraints {
    public GridBagConstraints getPreferredGridBagConstraints();
}
