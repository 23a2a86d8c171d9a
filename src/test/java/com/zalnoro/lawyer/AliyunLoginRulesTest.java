/*
 * Checks AliyunLoginOperationRegistry and MainActivity's lifecycle state as plain objects. It
 * covers which operation is current, how a pending token is published and consumed, how a terminal
 * ticket gates effects, and when pausing should cancel an operation.
 */
package com.zalnoro.lawyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoro.lawyer.AliyunLoginOperationRegistry.Operation;
import com.zalnoro.lawyer.AliyunLoginOperationRegistry.TerminalTicket;
import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class AliyunLoginRulesTest {
  /**
   * Seeded with 41 and 100: the first begin gets request id 42 and the next 43, and a published
   * token can be consumed while less than 100 has passed since its publish time.
   */
  private final AliyunLoginOperationRegistry registry =
      new AliyunLoginOperationRegistry(BigInteger.valueOf(41), 100);

  @Test
  public void staleOperationIsRetiredWithItsTimeout() {
    AtomicInteger cancelled = new AtomicInteger();
    Operation old = registry.begin();
    // Starting a newer operation runs the old one's cancel action once, and every later call for
    // the old one is refused or returns null.
    registry.installTimeout(old, cancelled::incrementAndGet, () -> {});
    Operation fresh = registry.begin();
    assertEquals("43", fresh.getRequestId());
    assertEquals(1, cancelled.get());
    assertFalse(registry.isCurrent(old));
    assertFalse(registry.runActiveEffect(old, "ui:start", () -> {}));
    assertFalse(registry.attachHelper(old, new Object()));
    assertNull(registry.claimTerminal(old));
    assertNull(registry.publishSuccess(old, "t", 0));
  }

  @Test
  public void tokenIsSingleUseAndExpires() {
    Operation op = registry.begin();
    // An empty token is not published.
    assertNull(registry.publishSuccess(op, "", 1000));
    assertNotNull(registry.publishSuccess(op, "t1", 1000));
    // Ids match as exact strings, so 042 misses 42, and a different id misses as well; neither
    // lookup uses up the token.
    assertEquals("", registry.consumePendingResult("042", 1050));
    assertEquals("", registry.consumePendingResult("43", 1050));
    // At 1099, which is 99 after publish, the token is returned once and the next read is empty.
    assertEquals("t1", registry.consumePendingResult("42", 1099));
    assertEquals("", registry.consumePendingResult("42", 1099));
    op = registry.begin();
    registry.publishSuccess(op, "t2", 2000);
    // At 2100, which is 100 after publish, the token has expired, and asking with an earlier time
    // afterwards still gives nothing.
    assertEquals("", registry.consumePendingResult("43", 2100));
    assertEquals("", registry.consumePendingResult("43", 2000));
  }

  @Test
  public void terminalIsClaimedOnceAndFinishesAfterItsEffects() {
    Operation op = registry.begin();
    AtomicInteger runs = new AtomicInteger();
    TerminalTicket ticket = registry.claimTerminal(op);
    // Claiming the terminal ends the active phase: a second claim, a publish and an active effect
    // are all refused.
    assertNull(registry.claimTerminal(op));
    assertNull(registry.publishSuccess(op, "t", 0));
    assertFalse(registry.runActiveEffect(op, "web:status", runs::incrementAndGet));
    assertTrue(registry.runClaimedEffect(ticket, "ui:page_close", runs::incrementAndGet));
    // Each claimed effect name runs at most once.
    assertFalse(registry.runClaimedEffect(ticket, "ui:page_close", runs::incrementAndGet));
    // Delivery finishes only after every named effect has run, so it is refused while web:result
    // is still pending. After it finishes, no other effect runs.
    assertFalse(registry.finishDeliveryWhenEffectsComplete(ticket, "ui:page_close", "web:result"));
    assertTrue(registry.runClaimedEffect(ticket, "web:result", runs::incrementAndGet));
    assertTrue(registry.finishDeliveryWhenEffectsComplete(ticket, "ui:page_close", "web:result"));
    assertEquals(2, runs.get());
    assertFalse(registry.runClaimedEffect(ticket, "other", runs::incrementAndGet));
  }

  @Test
  public void pauseCancelsOnlyWhileNeitherPageIsInFront() {
    MainActivity.AliyunLifecycleState state = new MainActivity.AliyunLifecycleState();
    Operation op = registry.begin();
    Object authPage = new Object();
    state.markTransition(op);
    // While a transition is marked, pausing the main activity neither cancels nor reaches the web
    // page.
    assertFalse(state.shouldCancel(state.pauseMainActivity(op), op));
    assertFalse(state.shouldDispatchNativePauseToWeb(op));
    assertEquals(op, state.attachAuthPage(authPage));
    assertTrue(state.resumeAuthPage(authPage, op));
    assertFalse(state.shouldCancel(state.pauseMainActivity(op), op));
    // A pause from an unknown page, or for an operation other than the attached one, gives no
    // fence.
    assertNull(state.pauseAuthPage(new Object(), op));
    assertNull(state.pauseAuthPage(authPage, registry.beginForTest("99")));
    MainActivity.AliyunPauseFence fence = state.pauseAuthPage(authPage, op);
    assertFalse(state.shouldCancel(fence, registry.getCurrent()));
    // A fence cancels only the operation it was taken for, and only while neither page has resumed
    // since it was taken.
    assertTrue(state.shouldCancel(fence, op));
    state.resumeAuthPage(authPage, op);
    assertFalse(state.shouldCancel(fence, op));
    fence = state.pauseAuthPage(authPage, op);
    state.resumeMainActivity();
    assertFalse(state.shouldCancel(fence, op));
    state.destroyAuthPage(authPage);
    // Once the auth page is destroyed, a main-activity pause reaches the page and cancels.
    assertTrue(state.shouldDispatchNativePauseToWeb(op));
    assertTrue(state.shouldCancel(state.pauseMainActivity(op), op));
  }
}
