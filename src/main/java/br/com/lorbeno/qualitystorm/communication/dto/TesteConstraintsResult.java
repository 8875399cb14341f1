/*
 * Response holder with a code, a Teste entity and tag strings. The entity and list start as a
 * fresh Teste and an empty LinkedList, not null.
 */
package br.com.lorbeno.qualitystorm.communication.dto;

import br.com.lorbeno.qualitystorm.database.entities.Teste;

import java.util.LinkedList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@Data
@NoArgsConstructor
public class TesteConstraintsResult {

    public int responseCode;
    public Teste teste = new Teste();
    public List<String> testeTags = new LinkedList<>();

}
