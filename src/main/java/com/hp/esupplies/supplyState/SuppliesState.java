/*
 * Wraps a loaded supply list in a read-only list that is handed to listeners.
 */
package com.hp.esupplies.supplyState;

import java.util.Collections;
import java.util.List;

/**
 * The supplies of a printer, as SuppliesStateLoader read them.
 */
public class SuppliesState {
    private final List<SupplyLevelInfo> fSupplies;

    SuppliesState(List<SupplyLevelInfo> aSupplies) {
        // A read-only view, not a copy: later changes to aSupplies show through it.
        fSupplies = Collections.unmodifiableList(aSupplies);
    }

    public List<SupplyLevelInfo> getSupplies() {
        return fSupplies;
    }
}
