package lu.zendarix.matter_manipulator.common.build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/**
 * Throttles and dedups per-player planning work. A status request arriving inside the window is
 * deferred (keeping only the latest per player) and handed back by {@link #drainReady} once
 * planning is allowed again.
 */
public final class PlanningThrottle<R> {
	/** Ticks within which an action counts as a repeat of the previous one. */
	private static final int REPEAT_TICKS = 6;

	/**
	 * A window opened at tick t covers ticks t through t + intervalTicks - 1.
	 */
	private final int intervalTicks;
	private final Map<UUID, Planned<R>> planned = new HashMap<>();
	private final Map<UUID, Consumer<ServerPlayer>> deferredStatus = new HashMap<>();
	private final Map<UUID, Long> lastAction = new HashMap<>();

	PlanningThrottle(int intervalTicks) {
		this.intervalTicks = intervalTicks;
	}

	/**
	 * Whether an action follows the player's previous one within the repeat interval.
	 */
	public boolean repeats(UUID player, long now) {
		var previous = this.lastAction.get(player);
		// With a previous action at tick 100, ticks 100 to 106 repeat. A clock that went backwards
		// never counts as a repeat.
		return previous != null && now >= previous && now - previous <= REPEAT_TICKS;
	}

	public boolean admit(UUID player, long now) {
		// The time is recorded even when refused, so a gap of intervalTicks is needed since the
		// latest attempt, not since the last admitted one.
		var previous = this.lastAction.put(player, now);
		if (previous != null && withinWindow(previous, now)) return false;

		// A new admission discards any remembered result.
		this.planned.put(player, new Planned<>(now, null, null));
		return true;
	}

	/**
	 * Admits a status request, or defers its retry until planning is allowed again.
	 */
	public boolean admitStatus(UUID player, long now, Consumer<ServerPlayer> retry) {
		// Status requests are gated by the last admitted plan, not by the last action.
		if (!mayPlan(player, now)) {
			// Only the latest retry per player is kept.
			this.deferredStatus.put(player, retry);
			return false;
		}

		this.planned.put(player, new Planned<>(now, null, null));
		this.deferredStatus.remove(player);
		return true;
	}

	/**
	 * Remembers a result for {@code key}, only if the player's plan was admitted at {@code now}.
	 */
	public void remember(UUID player, long now, Object key, R result) {
		var last = this.planned.get(player);
		// A result is kept only while the admission made at now is still current; a later
		// admission makes it stale.
		if (last != null && last.plannedAt() == now) {
			this.planned.put(player, new Planned<>(now, key, result));
		}
	}

	/**
	 * The remembered plan for {@code key} if one was made within the window, else null.
	 */
	public R recall(UUID player, Object key, long now) {
		var last = this.planned.get(player);
		// A null key never matches, so admitted plans with nothing remembered are never recalled.
		return last != null && last.key() != null && last.key().equals(key) && withinWindow(last.plannedAt(), now)
				? last.result() : null;
	}

	/**
	 * Removes and returns the deferred status retries of players who may plan again.
	 */
	List<Map.Entry<UUID, Consumer<ServerPlayer>>> drainReady(long now) {
		var ready = new java.util.ArrayList<Map.Entry<UUID, Consumer<ServerPlayer>>>();
		var deferredEntries = this.deferredStatus.entrySet().iterator();

		while (deferredEntries.hasNext()) {
			var entry = deferredEntries.next();
			// Players still inside their window stay deferred until a later drain.
			if (!mayPlan(entry.getKey(), now)) continue;

			ready.add(Map.entry(entry.getKey(), entry.getValue()));
			deferredEntries.remove();
		}

		// Expired entries are never used again; dropping them keeps idle players out of memory.
		this.planned.values().removeIf(last -> !withinWindow(last.plannedAt(), now));
		this.lastAction.values().removeIf(requestedAt -> !withinWindow(requestedAt, now));
		return ready;
	}

	public void forget(UUID player) {
		this.planned.remove(player);
		this.deferredStatus.remove(player);
		this.lastAction.remove(player);
	}

	void clear() {
		this.planned.clear();
		this.deferredStatus.clear();
		this.lastAction.clear();
	}

	/**
	 * Distinct players with any live tracking.
	 */
	int trackedPlayers() {
		var players = new HashSet<>(this.planned.keySet());
		players.addAll(this.deferredStatus.keySet());
		players.addAll(this.lastAction.keySet());
		return players.size();
	}

	private boolean mayPlan(UUID player, long now) {
		var last = this.planned.get(player);
		return last == null || !withinWindow(last.plannedAt(), now);
	}

	private boolean withinWindow(long since, long now) {
		// A time before the start never counts as within the window.
		return now - since < this.intervalTicks && now >= since;
	}

	/**
	 * What was planned for a player and when, plus the result of that plan.
	 *
	 * @param result the result of the plan made at {@code plannedAt}, reusable while the window
	 *               is open. Null until a result is remembered.
	 */
	private record Planned<R>(long plannedAt, Object key, R result) {
	}
}
