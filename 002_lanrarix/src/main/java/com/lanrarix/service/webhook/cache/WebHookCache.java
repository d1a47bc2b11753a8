package com.lanrarix.service.webhook.cache;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.webhook.defn.ImmutableWebHookDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Maintains an in-memory cache of the webhook definitions, keyed by account-environment Id
 * and then by webhook name.
 * <p>
 * <strong>Important</strong> - all lookups are made within an account-environment, either by
 * webhook name or by webhook Id.
 * <p>
 * Immutable definitions ({@link ImmutableWebHookDefinition}) are stored in the cache; mutable
 * copies are obtained from them for processing.
 */
public class WebHookCache {
	
	/**
	 * Both this map and each per-environment map are synchronized maps, so single get and put
	 * calls need no extra locking. Iterating over an inner map's values must hold that inner map's
	 * lock, as the lookups and removals by Id below do.
	 */
	private static final Map<Long, Map<String, ImmutableWebHookDefinition>> CACHE = 
			Collections.synchronizedMap(new HashMap<Long, Map<String, ImmutableWebHookDefinition>>());
	
	/**
	 * Initialises (or resets) the contents of the cache, using the specified list of definitions.
	 * 
	 * @param initialSet the list of definitions to initialise the cache with
	 */
	public static void initialize(List<ImmutableWebHookDefinition> initialSet) {
		
		// The cache lock is held across the clear and the refill, so a get from another thread
		// sees either the old contents or the complete new set, never a partly loaded cache.
		synchronized (CACHE) {
			CACHE.clear();
			if (initialSet != null) {
				for (ImmutableWebHookDefinition whd : initialSet) {
					// Definitions sharing an environment and name collapse to one entry, and the
					// later one in the list wins. The nested put takes the same lock again, which
					// Java's reentrant locks allow.
					put(whd.getAccountEnvironmentId(), whd.getName(), whd);
				}
			}
		}
	}
	
	/**
	 * Gets the cache instance of the webhook definition with the specified name,
	 * associated with the specified account-environment.
	 * 
	 * @param accountEnv the account-environment the webhook definition is associated with
	 * @param name the name of the webhook, as registered in the account environment
	 * @return the webhook definition, or <code>null</code> if not found
	 */
	public static ImmutableWebHookDefinition get(AccountEnvironment accountEnv, String name) {
		
		ImmutableWebHookDefinition result = null;
		Map<String, ImmutableWebHookDefinition> envHooks = CACHE.get(accountEnv.getId());
		if (envHooks != null) {
			result = envHooks.get(name);
		}
		return result;
	}
	
	/**
	 * Gets the cache instance of the webhook definition with the specified Id, associated
	 * with the specified account-environment.
	 * 
	 * @param accountEnv the account-environment the webhook definition is associated with
	 * @param id the webhook Id
	 * @return the webhook definition, or <code>null</code> if not found
	 */
	public static ImmutableWebHookDefinition get(AccountEnvironment accountEnv, Long id) {
		
		ImmutableWebHookDefinition result = null;
		Map<String, ImmutableWebHookDefinition> envHooks = CACHE.get(accountEnv.getId());
		if (envHooks != null) {
			// Linear scan by Id, and the first match is returned. The inner lock stops a
			// concurrent put from changing the map during iteration.
			synchronized (envHooks) {
				Iterator<ImmutableWebHookDefinition> it = envHooks.values().iterator();
				while (it.hasNext()) {
					ImmutableWebHookDefinition envHook = it.next();
					if (envHook.getId().equals(id)) {
						result = envHook;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Removes the webhook definition with the specified Id, associated with the specified 
	 * account-environment.
	 * 
	 * @param accountEnv the webhook definition's associated account-environment
	 * @param id the id to remove
	 */
	public static void remove(AccountEnvironment accountEnv, Long id) {
		
		Map<String, ImmutableWebHookDefinition> envHooks = CACHE.get(accountEnv.getId());
		if (envHooks != null) {
			synchronized (envHooks) {
				Iterator<ImmutableWebHookDefinition> it = envHooks.values().iterator();
				while (it.hasNext()) {
					ImmutableWebHookDefinition envHook = it.next();
					if (envHook.getId().equals(id)) {
						// Removing through the iterator removes the entry from the inner map. An
						// environment left with no webhooks keeps its empty map.
						it.remove();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Adds the specified webhook definition to the cache, associated with the specified account-environment.
	 * @param accountEnv the account-environment the webhook definition is associated with
	 * @param name the name of the webhook, as registered in the account environment
	 * @param webHook the webhook definition to store
	 */
	public static void put(AccountEnvironment accountEnv, String name, ImmutableWebHookDefinition webHook) {
		put(Long.valueOf(accountEnv.getId()), name, webHook);
	}
	
	private static void put(Long accountEnvId, String name, ImmutableWebHookDefinition webHook) {
		
		// Checking for and creating the inner map under the cache lock stops two threads from each
		// creating a map for the same environment, with one losing the other's entries.
		synchronized (CACHE) {
			Map<String, ImmutableWebHookDefinition> envHooks = CACHE.get(accountEnvId);
			if (envHooks == null) {
				envHooks = Collections.synchronizedMap(new HashMap<String, ImmutableWebHookDefinition>());
				CACHE.put(accountEnvId, envHooks);
			}
			// A definition already stored under this name is replaced.
			envHooks.put(name, webHook);
		}
	}
	
	/**
	 * Finds all of the webhook definitions defined to the account-environment with
	 * the specified <code>accountEnvId</code>, ordered by creation time.  If the account
	 * environment is not found, or there are no webhooks registered, returns an empty list.
	 * 
	 * @param accountEnvId the Id of the account-environment
	 * @return a list of the webhook definition associated with the account-environment
	 */
	public static List<ImmutableWebHookDefinition> findByAccountEnv(Long accountEnvId) {
		
		List<ImmutableWebHookDefinition> result = new ArrayList<ImmutableWebHookDefinition>(); 
		Map<String, ImmutableWebHookDefinition> envHooks = CACHE.get(accountEnvId);
		if (envHooks != null) {
			synchronized (envHooks) {
				// Copy under the inner lock so the sort below runs on a private list and never
				// touches the cache.
				result = new ArrayList<ImmutableWebHookDefinition>(envHooks.values());
			}
		}
		Collections.sort(result, new Comparator<ImmutableWebHookDefinition>() {
			@Override
			public int compare(ImmutableWebHookDefinition o1,
					ImmutableWebHookDefinition o2) {
				// Ascending by creation time, so 100 sorts before 200. Comparing rather than
				// subtracting avoids long overflow. Equal times keep the map's iteration order,
				// which is not defined.
				return o1.getCreatedTime() == o2.getCreatedTime() ? 0 : (o1.getCreatedTime() < o2.getCreatedTime() ? -1 : 1);
			}
		});
		return result;
	}
}
