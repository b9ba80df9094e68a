/*
 * Lets account code ask the host UI for a confirm-or-cancel dialog.
 */
package com.ixdaria.accountclient;

public interface AccountUIDelegate {
    void displayConfirmDialog(String title, String message, String confirmText, Runnable onConfirm, String cancelText, Runnable onCancel);
}
