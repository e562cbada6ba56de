/*
 * Holds the stock screen, an alert dialog, four text fields and a supplier record, and when the
 * dialog is shown hands all of them, plus the shown dialog interface, to the static
 * StockActivity.onSupplierEditDialogShown method.
 */
package com.pos.standalone;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.pos.standalone.data.repository.SupplierRepository;

/**
 * The constructor only stores its arguments, so whatever fields and supplier were passed are the
 * ones forwarded later.
 */
public final /* synthetic */ class SupplierDialogShowListener implements DialogInterface.OnShowListener {
    public final /* synthetic */ StockActivity activity;
    public final /* synthetic */ AlertDialog dialog;
    public final /* synthetic */ EditText nameField;
    public final /* synthetic */ EditText contactField;
    public final /* synthetic */ EditText phoneField;
    public final /* synthetic */ EditText remarkField;
    public final /* synthetic */ SupplierRepository.Supplier supplier;

    public /* synthetic */ SupplierDialogShowListener(StockActivity stockActivity, AlertDialog alertDialog, EditText editText, EditText editText2, EditText editText3, EditText editText4, SupplierRepository.Supplier supplier) {
        this.activity = stockActivity;
        this.dialog = alertDialog;
        this.nameField = editText;
        this.contactField = editText2;
        this.phoneField = editText3;
        this.remarkField = editText4;
        this.supplier = supplier;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        // This call runs only once the dialog has been shown, never at construction.
        StockActivity.onSupplierEditDialogShown(this.activity, this.dialog, this.nameField, this.contactField, this.phoneField, this.remarkField, this.supplier, dialogInterface);
    }
}
