/*
 * Declares an empty submission transfer type with no fields or methods.
 */
package net.calriro.plugins.conf.easyform.service.dto;

public class SubmissionDTO {

}
