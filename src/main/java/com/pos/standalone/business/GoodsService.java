package com.pos.standalone.business;

import com.pos.standalone.api.core.ApiException;
import com.pos.standalone.data.model.Goods;
import com.pos.standalone.data.repository.GoodsRepository;

/**
 * Goods validation in the service layer, kept separate from the repository so the rules can be
 * checked on their own.
 */
public class GoodsService {

    private final GoodsRepository repo;

    public GoodsService(GoodsRepository repo) { this.repo = repo; }

    /** Saves a goods record. Validates, trims, and persists via the repository. */
    public Goods save(Goods input) {
        validate(input);
        input.barcode = input.barcode.trim();
        input.name = input.name.trim();
        return repo.save(input);
    }

    /** Looks up a single goods record by barcode. */
    public Goods scan(String barcode) {
        if (barcode == null || barcode.trim().isEmpty()) {
            throw ApiException.badRequest("条码不能为空");
        }
        return repo.getByBarcode(barcode.trim());
    }

    /** Throws ApiException.badRequest when the record is not saveable. */
    public void validate(Goods g) {
        if (g == null) throw ApiException.badRequest("商品不能为空");
        if (g.barcode == null || g.barcode.trim().isEmpty()) {
            throw ApiException.badRequest("条码不能为空");
        }
        if (g.name == null || g.name.trim().isEmpty()) {
            throw ApiException.badRequest("名称不能为空");
        }
        if (g.costPrice < 0 || g.salePrice < 0) {
            throw ApiException.badRequest("价格不能为负数");
        }
    }
}
