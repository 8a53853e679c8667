/*
 * Base activity for screens offering a purchase: it receives billing callbacks as a
 * PurchaseListener, stores the paid flag and opens the main menu.
 */
package lanrito.hypnosis.crystaltunnel.contexts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import lanrito.hypnosis.crystaltunnel.billing.InappHandler;
import lanrito.hypnosis.crystaltunnel.billing.PurchaseListener;

public class InAppActivity extends AppCompatActivity implements PurchaseListener, IBaseActivity {
    public InappHandler inappHandler;
    MainMenuActivity mActivity;


    /**
     * Empty; subclasses create and register InappHandler themselves.
     */
    @Override
    public void onBillingClientSetupFinished() {
    }

    /**
     * Marks the app paid without billing. It writes PREFERENCE_PAID to the private preference
     * file, sets the static flag and opens MainMenuActivity; it does nothing if already paid.
     */
    @Override
    public void simulatePurchase() {
        if(MainMenuActivity.paid)
            return;
        SharedPreferences.Editor prefEditor = getSharedPreferences("crystaltunnels_inthahood", MODE_PRIVATE).edit();
        prefEditor.putBoolean("PREFERENCE_PAID", true);
        prefEditor.apply();
        MainMenuActivity.paid = true;
        startActivity(new Intent(this,  MainMenuActivity.class));
    }
    /**
     * Stores success as the paid flag, and only true opens MainMenuActivity. The early return
     * means a later failed update cannot clear an existing paid state.
     */
    @Override
    public void onPurchasesUpdated(boolean success) {
        if(MainMenuActivity.paid)
            return;
        SharedPreferences.Editor prefEditor = getSharedPreferences("crystaltunnels_inthahood", MODE_PRIVATE).edit();
        prefEditor.putBoolean("PREFERENCE_PAID", success);
        prefEditor.apply();
        MainMenuActivity.paid = success;
        if(MainMenuActivity.paid)
            startActivity(new Intent(this,  MainMenuActivity.class));
    }

    @Override
    public Context getContext() {
        return this;
    }
}
