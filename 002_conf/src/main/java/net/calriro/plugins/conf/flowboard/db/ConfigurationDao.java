/*
 * ActiveObjects entity that stores the whole configuration as a single unlimited-length JSON
 * descriptor, plus the inherited created and updated stamps.
 */
package net.calriro.plugins.conf.flowboard.db;

import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface ConfigurationDao extends FlowBoardEntity {
	@StringLength(StringLength.UNLIMITED) String getDescriptor();
	@StringLength(StringLength.UNLIMITED) void setDescriptor(String descriptor);
}
