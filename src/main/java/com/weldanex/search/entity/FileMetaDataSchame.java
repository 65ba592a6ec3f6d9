/*
 * Adds no fields to FileIndexMetadata, and the Lombok equals and hashCode here skip the inherited
 * fields.
 */
package com.weldanex.search.entity;

import com.weldanex.api.index.FileIndexMetadata;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class FileMetaDataSchame extends FileIndexMetadata {

}
