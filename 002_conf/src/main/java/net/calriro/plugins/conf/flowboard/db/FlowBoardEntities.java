/*
 * Static helpers that keep the created and updated millisecond timestamps of FlowBoardEntity rows:
 * initial values for a new row, touching on update, copying between entities, and importing from
 * JSON.
 */
package net.calriro.plugins.conf.flowboard.db;

import java.util.Date;

import net.calriro.plugins.conf.util.Json;
import net.java.ao.DBParam;

import org.codehaus.jackson.node.ObjectNode;

public final class FlowBoardEntities {
	private FlowBoardEntities() {
	}

	public static DBParam[] createdParams() {
		Date now = new Date();

		// Both columns take the same instant, so a freshly created row has created equal to
		// updated.
		return new DBParam[] {
			new DBParam("CREATED", now.getTime()),
			new DBParam("UPDATED", now.getTime())
		};
	}

	/**
	 * Only sets the value; the caller must still save the entity, as
	 * ConfigurationServiceImpl.update does.
	 */
	public static void updated(FlowBoardEntity entity) {
		Date now = new Date();
		entity.setUpdated(now.getTime());
	}

	public static void copyCreatedParams(FlowBoardEntity fromEntity, FlowBoardEntity toEntity) {
		toEntity.setCreated(fromEntity.getCreated());
		toEntity.setUpdated(fromEntity.getUpdated());
	}

	/**
	 * Import created/updated parameters from JSON.
	 */
	public static void importCreatedParamsJson(ObjectNode entityJson, FlowBoardEntity toEntity) throws Json.ValidationException {
		// A value of 0 or less is ignored and leaves the entity's current stamp in place; updated
		// is handled the same way.
		long created = Json.getLong(entityJson, "created", false);
		if (created > 0) {
			toEntity.setCreated(created);
		}

		long updated = Json.getLong(entityJson, "updated", false);
		if (updated > 0) {
			toEntity.setUpdated(updated);
		}
	}
}
