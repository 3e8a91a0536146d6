/*
 * Keeps one lazily created instance in a nested holder; the private constructor blocks other
 * instances.
 */
package com.mivorio.dev542811.app500881;

public final class SingletonHolderHost
{
	private SingletonHolderHost()
	{
	}

	static final class InstanceHolder
	{
		public static final SingletonHolderHost INSTANCE = new SingletonHolderHost();
	}

}
