/*
 * Holds a test's field timestamp together with lists of field timestamps for its items and photos;
 * Lombok's @Data generates the accessors, equals, hashCode and toString.
 */
package br.com.lorbeno.qualitystorm.communication.dto;

import java.util.List;

import lombok.Data;

@Data
public class TesteThumbprintResult {
    public Long testeFieldtimestamp;
    public List<Long> testeItemsFieldtimestamp;
    public List<Long> photosFieldtimestamp;
}
