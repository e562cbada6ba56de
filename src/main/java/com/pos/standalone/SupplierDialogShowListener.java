package com.pos.standalone;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.pos.standalone.data.repository.SupplierRepository;

/**
 * Show listener that hands the activity, the dialog, the four text fields and the supplier to a
 * static method on StockActivity, in constructor order, each time the dialog is shown.
 */
public final /* synthetic */ class SupplierDialogShowListener implements DialogInterface.OnShowListener {
    public final /* synthetic */ StockActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ SupplierRepository.Supplier f$6;

    public /* synthetic */ SupplierDialogShowListener(StockActivity stockActivity, AlertDialog alertDialog, EditText editText, EditText editText2, EditText editText3, EditText editText4, SupplierRepository.Supplier supplier) {
        this.f$0 = stockActivity;
        this.f$1 = alertDialog;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = supplier;
    }

    /**
     * The argument order must match the target's parameter order. Swapping two EditText fields
     * would still compile but would silently mix up the inputs.
     */
    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        StockActivity.onSupplierEditDialogShown(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, dialogInterface);
    }
}
