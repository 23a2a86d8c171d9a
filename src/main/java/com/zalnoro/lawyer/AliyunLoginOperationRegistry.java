package com.zalnoro.lawyer;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

/** Isolates seeded login tokens from one active request and one terminal owner. */
public final class AliyunLoginOperationRegistry {
  /**
   * Pending tokens expire once this many milliseconds have passed since they were published.
   */
  private static final long DEFAULT_PENDING_TTL_MILLIS = 60_000L;

  /** Removes a callback that would otherwise report a stale timeout. */
  public interface Canceller {
    void cancel();
  }

  /** Effect run only after the operation atomically owns it. */
  public interface Effect {
    void run();
  }

  public enum State {
    ACTIVE,
    TERMINAL_CLAIMED,
    FINISHED,
    RETIRED
  }

  /**
   * Read-only owner view; callbacks must obtain mutable helper/effects through the registry so they
   * are atomically checked against the current request and lifecycle state.
   */
  public static final class Operation {
    private final String requestId;
    private State state = State.ACTIVE;
    private Object helper;
    private Canceller timeoutCanceller;
    private final Set<String> activeEffects = new HashSet<>();
    private final Set<String> terminalEffects = new HashSet<>();
    private TerminalTicket terminalTicket;

    private Operation(String requestId) {
      this.requestId = requestId;
    }

    public String getRequestId() {
      return requestId;
    }

    public State getState() {
      return state;
    }
  }

  /** Terminal owner authority; helper/effects are deliberately not exposed on this ticket. */
  public static final class TerminalTicket {
    private final Operation operation;
    private final long value;

    private TerminalTicket(Operation operation, long value) {
      this.operation = operation;
      this.value = value;
    }

    public String getRequestId() {
      return operation.requestId;
    }
  }

  private BigInteger sequence;
  private final long pendingTtlMillis;
  private Operation current;
  private long ticketSequence;
  private PendingRecord pending;

  public AliyunLoginOperationRegistry() {
    this(BigInteger.ZERO, DEFAULT_PENDING_TTL_MILLIS);
  }

  AliyunLoginOperationRegistry(BigInteger seed, long pendingTtlMillis) {
    if (seed == null || seed.signum() < 0) {
      throw new IllegalArgumentException("seed must be non-negative");
    }
    if (pendingTtlMillis <= 0L) {
      throw new IllegalArgumentException("pending ttl must be positive");
    }
    sequence = seed;
    this.pendingTtlMillis = pendingTtlMillis;
  }

  public static boolean isCanonicalPositiveDecimal(String requestId) {
    // Rejects empty strings, signs, spaces and leading zeros, so "007" and "+7" are never valid
    // request ids.
    if (requestId == null || !requestId.matches("[1-9][0-9]*")) {
      return false;
    }
    try {
      return new BigInteger(requestId).signum() > 0;
    } catch (NumberFormatException ignored) {
      return false;
    }
  }

  /**
   * Retiring first cancels the old timeout and drops any pending token before a new id exists;
   * with the default seed 0 the first id is "1".
   */
  public synchronized Operation begin() {
    retireCurrentLocked();
    // Ordered positive-decimal identity space without a signed-long wrap.
    sequence = sequence.add(BigInteger.ONE);
    current = new Operation(sequence.toString());
    return current;
  }

  synchronized Operation beginForTest(String requestId) {
    if (!isCanonicalPositiveDecimal(requestId)) {
      return null;
    }
    BigInteger next = new BigInteger(requestId);
    // Test ids must exceed every id already issued: after "5", "5" is rejected and "6" is
    // accepted.
    if (next.compareTo(sequence) <= 0) {
      return null;
    }
    retireCurrentLocked();
    sequence = next;
    current = new Operation(requestId);
    return current;
  }

  public synchronized Operation getCurrent() {
    return current;
  }

  public synchronized boolean isCurrent(Operation operation) {
    // Also true for TERMINAL_CLAIMED and FINISHED operations.
    return operation != null && current == operation && operation.state != State.RETIRED;
  }

  public synchronized boolean attachHelper(Operation operation, Object helper) {
    if (!isActiveLocked(operation) || helper == null || operation.helper != null) {
      return false;
    }
    operation.helper = helper;
    return true;
  }

  public synchronized Object getExactHelper(Operation operation) {
    return operation != null && current == operation ? operation.helper : null;
  }

  public synchronized Object getExactHelper(TerminalTicket ticket) {
    return isCurrentTicketLocked(ticket) ? ticket.operation.helper : null;
  }

  /** The effect is invoked while holding the registry lock. */
  public synchronized boolean installTimeout(
      Operation operation, Canceller canceller, Effect effect) {
    if (!isActiveLocked(operation) || canceller == null || effect == null
        || operation.timeoutCanceller != null) {
      return false;
    }
    // The canceller is recorded before the effect runs, so if the effect throws, a later claim or
    // retire still cancels it; a second install is refused.
    operation.timeoutCanceller = canceller;
    effect.run();
    return true;
  }

  public synchronized boolean cancelTimeout(Operation operation) {
    if (!isActiveLocked(operation) || operation.timeoutCanceller == null) {
      return false;
    }
    cancelTimeoutLocked(operation);
    return true;
  }

  public synchronized TerminalTicket currentTerminalTicket() {
    return current != null && current.state == State.TERMINAL_CLAIMED
        ? current.terminalTicket
        : null;
  }

  public synchronized boolean runActiveEffect(
      Operation operation, String effectId, Effect effect) {
    if (!isActiveLocked(operation) || effect == null || !claimEffect(operation.activeEffects, effectId)) {
      return false;
    }
    effect.run();
    return true;
  }

  public synchronized TerminalTicket claimTerminal(Operation operation) {
    if (!isActiveLocked(operation)) {
      return null;
    }
    // The state changes before the canceller runs, so a reentrant call from it on this thread
    // already sees the operation as inactive.
    operation.state = State.TERMINAL_CLAIMED;
    cancelTimeoutLocked(operation);
    // Each claim gets a new ticket number that is never reused within this registry.
    operation.terminalTicket = new TerminalTicket(operation, ++ticketSequence);
    return operation.terminalTicket;
  }

  public synchronized TerminalTicket publishSuccess(
      Operation operation, String token, long nowMillis) {
    // An empty token is refused before claiming, so the operation stays ACTIVE and can still
    // succeed or fail later.
    if (token == null || token.isEmpty()) {
      return null;
    }
    TerminalTicket ticket = claimTerminal(operation);
    if (ticket == null) {
      return null;
    }
    // Only one pending record exists, and a newer success replaces the older one.
    clearPendingLocked();
    pending = new PendingRecord(operation, token, nowMillis);
    return ticket;
  }

  public synchronized boolean runClaimedEffect(
      TerminalTicket ticket, String effectId, Effect effect) {
    if (!isCurrentTicketLocked(ticket)
        || effect == null
        || !claimEffect(ticket.operation.terminalEffects, effectId)) {
      return false;
    }
    effect.run();
    return true;
  }

  public synchronized boolean finishDelivery(TerminalTicket ticket) {
    if (!isCurrentTicketLocked(ticket)) {
      return false;
    }
    ticket.operation.state = State.FINISHED;
    // Invalidates the ticket; the operation itself stays current.
    return true;
  }

  public synchronized boolean finishDeliveryWhenEffectsComplete(
      TerminalTicket ticket, String... effectIds) {
    if (!isCurrentTicketLocked(ticket) || effectIds == null || effectIds.length == 0) {
      return false;
    }
    for (String effectId : effectIds) {
      // Every listed effect must already have run; otherwise the ticket stays valid so the caller
      // can retry later.
      if (effectId == null || !ticket.operation.terminalEffects.contains(effectId)) {
        return false;
      }
    }
    ticket.operation.state = State.FINISHED;
    return true;
  }

  public synchronized String consumePendingResult(String requestId, long nowMillis) {
    if (!isCanonicalPositiveDecimal(requestId) || pending == null) {
      return "";
    }
    // The boundary counts as expired: with a 60000 ms ttl, a record created at 1000 is dropped at
    // 61000.
    if (nowMillis - pending.createdAt >= pendingTtlMillis) {
      clearPendingLocked();
      return "";
    }
    // A mismatched request leaves the record in place for its owner.
    if (pending.consumed || pending.owner != current || !pending.owner.requestId.equals(requestId)
        || pending.owner.state == State.RETIRED) {
      return "";
    }
    String token = pending.token;
    // Single use: the token is wiped and cannot be read twice.
    pending.clear();
    pending = null;
    return token == null ? "" : token;
  }

  private boolean isActiveLocked(Operation operation) {
    return operation != null && current == operation && operation.state == State.ACTIVE;
  }

  private boolean isCurrentTicketLocked(TerminalTicket ticket) {
    return ticket != null
        && current == ticket.operation
        && ticket.operation.state == State.TERMINAL_CLAIMED
        && ticket.operation.terminalTicket == ticket;
  }

  private boolean claimEffect(Set<String> effects, String effectId) {
    // Set.add returns false for a repeat id, so each effect runs at most once per operation and
    // set.
    return effectId != null && !effectId.isEmpty() && effects.add(effectId);
  }

  private void retireCurrentLocked() {
    if (current != null) {
      cancelTimeoutLocked(current);
      current.state = State.RETIRED;
      current.helper = null;
      current.terminalTicket = null;
    }
    clearPendingLocked();
  }

  private void cancelTimeoutLocked(Operation operation) {
    if (operation != null && operation.timeoutCanceller != null) {
      // The field is cleared before cancel runs, so a reentrant call cannot cancel the same
      // callback twice.
      Canceller canceller = operation.timeoutCanceller;
      operation.timeoutCanceller = null;
      canceller.cancel();
    }
  }

  private void clearPendingLocked() {
    if (pending != null) {
      pending.clear();
      pending = null;
    }
  }

  /**
   * Token handed from a successful operation to one later consumePendingResult call with the same
   * request id.
   */
  private static final class PendingRecord {
    private final Operation owner;
    private final long createdAt;
    private String token;
    private boolean consumed;

    private PendingRecord(Operation owner, String token, long createdAt) {
      this.owner = owner;
      this.token = token;
      this.createdAt = createdAt;
    }

    private void clear() {
      token = null;
      consumed = true;
    }
  }
}
