/*
 * Request body with start, timestamp, test id and uid. Lombok generates a no-argument constructor
 * and an all-field constructor in declaration order.
 */
package br.com.lorbeno.qualitystorm.communication.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TesteTempoLogStartRequest {
    private String inicio;
    private String timestamp;
    private int testeId;
    private String uid;

}
