/*
 * Base entity contract adding non-null created and updated columns. FlowBoardEntities fills them
 * with milliseconds since the epoch.
 */
package net.calriro.plugins.conf.flowboard.db;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;

public interface FlowBoardEntity extends Entity {
	@NotNull
	long getCreated();

	@NotNull
	void setCreated(long value);

	@NotNull
	long getUpdated();

	@NotNull
	void setUpdated(long value);
}
