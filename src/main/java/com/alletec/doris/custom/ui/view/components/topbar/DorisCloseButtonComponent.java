/*
 * Close button component that forwards each click on its view to the output's close callback.
 */
package com.alletec.doris.custom.ui.view.components.topbar;

import com.alletec.doris.custom.ui.view.components.topbar.base.CloseButtonComponent;

public class DorisCloseButtonComponent extends CloseButtonComponent<DorisCloseButtonView> {

    public DorisCloseButtonComponent(DorisCloseButtonView view) {
        super(view);
        // The output field is read at click time, so an output set after construction still gets
        // the click.
        view.setOnClickListener(v -> output.onClose());
    }
}
