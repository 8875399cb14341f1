/*
 * Keeps tag names in the "tags" table and converts between chip widgets, Tag rows and plain
 * strings. convertToTagList looks each chip's text up by name through findByNome and inserts a row
 * only when none exists, so it writes to the database. convertToStringList and getTags go the
 * other way and return only names.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

import com.hootsuite.nachos.chip.Chip;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@TableAttribute(name = "tags")
public class Tag extends ORMEntity {
    @TableColumnAttribute(name = "nome", dataType = ORMDataType.TEXT)
    private String nome;

    /**
     * Returns an empty list for null or empty input. Chips whose text is empty are skipped, so the
     * result can be shorter than the input.
     */
    public static List<Tag> convertToTagList(List<Chip> chips)
    {
        List<Tag> lista = new LinkedList<>();

        if(chips != null && !chips.isEmpty())
        {
            for(Chip c : chips)
            {
                String nome = c.getText().toString();
                if(!TextUtils.isEmpty(nome)) {
                    Tag t = Tag.findByNome(nome);
                    if (t == null) {
                        t = new Tag();
                        t.setNome(c.getText().toString());
                        t.insert();
                    }

                    lista.add(t);
                }
            }
        }

        return lista;
    }

    public static List<String> convertToStringList(List<Tag> tags)
    {
        List<String> lista = new LinkedList<>();
        // The caller must pass a non-null list, because isEmpty is called on it without a check.
        if(!tags.isEmpty())
            for(Tag t : tags)
                lista.add(t.getNome());
        return lista;
    }

    public static List<String> getTags()
    {
        ArrayList<String> tags = new ArrayList<>();
        List<Tag> lista = Tag.list(Tag.class);

        for(Tag t : lista)
        {
            // Rows with a null or empty name are left out of the returned names.
            if(!TextUtils.isEmpty(t.getNome()))
                tags.add(t.getNome());
        }

        return tags;
    }

    public static Tag findByNome(String nome) {
        // Matches on the nome column and takes the first row; convertToTagList treats a null
        // result as no match.
        return firstByValue(Tag.class, nome, "nome");
    }

    public String getNome() {
        return nome;
    }
    public void setNome(String nome) {
        this.nome = nome;
    }
}
