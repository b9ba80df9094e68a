package com.ixdaria.multiplayer.ui;

import static com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;
import com.ixdaria.hearts.multiplayer.MultiplayerAppTest;
import com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport;
import com.ixdaria.stubs.servers.AccountStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * Add Tokens from the running app: the balance and the next token's progress from the account
 * API, and the token products from the billing stand-in, which sells nothing.
 */
public class AddTokensMenuFragmentTest extends MultiplayerAppTest {

    private static final long TimeLimitMillis = 20000;

    @After
    public void tearDown() {
        // The test swaps in fixed clocks, so this puts the store back on real time once the test
        // ends.
        servers.getAccounts().setClock(System::currentTimeMillis);
    }

    @Test
    public void addTokensShowsBalanceProgressAndProductsThatStayUnpaid() throws Exception {
        ActivityController<HeartsMainActivity> main = HeartsAppTestSupport.startMainActivity();
        ActivityController<MultiplayerMenuActivity> menu = MultiplayerAppTestSupport.enterMultiplayerMenu(main);
        long userId = ((AccountService) DependencyInjector.getObjectWithGlobalId("AccountService")).getCurrentUserId();

        // A rated game took a token; half the time until the next one has passed.
        AccountStore store = servers.getAccounts();
        // The time is read once so that each lambda below returns the same fixed value.
        long gameTime = System.currentTimeMillis();
        store.setClock(() -> gameTime);
        store.spendToken(userId);
        // Half of TokenRegenMillis after the spend, the next token is 50% done, and the arc
        // checked at the end depends on this.
        store.setClock(() -> gameTime + AccountStore.TokenRegenMillis / 2);

        menu.get().findViewById(R.id.buttonAddTokens).performClick();
        ActivityController<MultiplayerMenuActivity> tokens = MultiplayerAppTestSupport.followStartedActivity(menu, MultiplayerMenuActivity.class);
        // The balance comes from the account API, so the test polls for it rather than reading it
        // at once.
        assertTrue("balance", HeartsAppTestSupport.runUntil(() -> "9".equals(text(tokens, R.id.textTokenCount)), TimeLimitMillis));
        assertEquals("You have ", text(tokens, R.id.textStartTokenCount));
        ViewGroup products = tokens.get().findViewById(R.id.tokenStoreContainer);
        assertTrue("products", HeartsAppTestSupport.runUntil(() -> products.getVisibility() == View.VISIBLE, TimeLimitMillis));
        assertEquals(3, products.getChildCount());
        assertEquals("25 Tokens", ((TextView) products.getChildAt(0).findViewById(R.id.textItemName)).getText().toString());
        assertEquals("$0.99", ((TextView) products.getChildAt(0).findViewById(R.id.buttonPurchaseItem)).getText().toString());

        products.getChildAt(0).findViewById(R.id.buttonPurchaseItem).performClick();
        // Gives any purchase reply two seconds to arrive before the test checks that the balance
        // stayed at 9.
        HeartsAppTestSupport.run(2000);
        assertEquals("9", text(tokens, R.id.textTokenCount));
        assertEquals(9, store.getAvailableTokens(userId));

        // The multiplayer menu shows the balance and the next token's progress as a half pie.
        assertEquals("9 Tokens", text(menu, R.id.textViewToken));
        Canvas canvas = new Canvas(Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888));
        menu.get().findViewById(R.id.progressToken).draw(canvas);
        // The shadow canvas records each drawn arc, and index 0 is the first one. Half of a full
        // 360 degrees gives 180, within 0.01.
        assertEquals(180f, ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDrawnArc(0).sweepAngle, 0.01f);
    }
}
