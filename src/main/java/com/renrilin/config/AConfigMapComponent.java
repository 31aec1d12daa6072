package com.renrilin.config;

/**
 * A component held in a {@link ConfigMap} under its id. Subclasses need a public no-arg constructor: the map creates
 * its items from XML with it and then sets the id.
 *
 * @param <K> the type of the id
 */
public abstract class AConfigMapComponent<K> extends AConfigComponent
{
	private static final long serialVersionUID = -2281573620936541875L;

	/**
	 * Null until the map sets it after construction. Writing to XML calls getId().toString(), so
	 * an item needs an id before it is serialized.
	 */
	private K id;

	/** Marks an item removed, kept in the map so that the removal can be published. */
	private boolean removed;

	public AConfigMapComponent()
	{
	}

	public K getId()
	{
		return id;
	}

	public void setId(K id)
	{
		this.id = id;
	}

	public boolean isRemoved()
	{
		return removed;
	}

	/**
	 * A removed item stays in the map and is written with the removed flag, so the removal reaches
	 * other copies.
	 */
	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[id=" + id + (removed ? ", removed" : "") + ", " + super.toString() + "]";
	}
}
