/*
 * Checks ExchangeStore against a live database: each test rebuilds both tables, lists items
 * through the put helper, then checks the results through the store and through direct SQL on the
 * balances table. Money checks read balances straight from dune_economy_balances, so they see what
 * buy actually committed.
 */
package com.example.duneess;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ExchangeStoreTest {
    static final String URL=System.getenv().getOrDefault("DUNE_DB_URL","jdbc:postgresql://localhost:5432/test?user=postgres");
    final ExchangeStore store=new ExchangeStore(() -> DriverManager.getConnection(URL));
    final UUID seller=UUID.randomUUID(), buyer=UUID.randomUUID();

    /**
     * Dropping both tables, then loading the balances schema from stubs/economy.sql (read relative
     * to the working directory) before initialize, gives every test empty tables.
     */
    @BeforeEach void clean() throws Exception { sql("DROP TABLE IF EXISTS dune_exchange_listings, dune_economy_balances"); sql(Files.readString(Path.of("stubs/economy.sql"))); store.initialize(); }
    /**
     * Each call opens its own connection and binds args in order with setObject, so UUIDs and
     * BigDecimals go in as they are.
     */
    private void sql(String sql,Object... args) throws SQLException { try(Connection c=DriverManager.getConnection(URL); PreparedStatement q=c.prepareStatement(sql)) { for(int i=0;i<args.length;i++) q.setObject(i+1,args[i]); q.execute(); } }
    /**
     * Returns null when the wallet has no row.
     */
    private BigDecimal balance(UUID id) throws SQLException { try(Connection c=DriverManager.getConnection(URL); PreparedStatement q=c.prepareStatement("SELECT balance FROM dune_economy_balances WHERE uuid=?")) { q.setObject(1,id); try(ResultSet r=q.executeQuery()) { return r.next()?r.getBigDecimal(1):null; } } }
    /**
     * The seller filter plus newest-first order make get(0) the listing just made; a null price is
     * passed through so refusal can be tested.
     */
    private long put(UUID who,String category,String origin,int amount,String price) throws SQLException { store.list(who,"Seller",origin,category,"IRON_INGOT",amount,price==null?null:new BigDecimal(price),"{}","Iron"); return store.browse("all","all",who,0).get(0).id(); }

    @Test void initializeUpgradesAnOldTableAndRunsTwice() throws Exception {
        // Removing both columns imitates an older table; initialize must add them back, and a
        // second call must not fail.
        sql("ALTER TABLE dune_exchange_listings DROP COLUMN payload, DROP COLUMN display_name"); store.initialize(); store.initialize(); assertEquals("Iron",store.find(put(seller,"tools","north",2,"5.00")).displayName());
    }
    @Test void listStoresEveryField() throws Exception {
        long id=put(seller,"tools","north",3,"12.50"); assertEquals(new ExchangeStore.Listing(id,seller,"Seller","north","tools","IRON_INGOT",3,new BigDecimal("12.50"),"{}","Iron"),store.find(id));
    }
    @Test void amountAndPriceRulesAtTheirEdges() throws Exception {
        // Each pair is {amount, price}: amounts 0 and 65, a third decimal place, zero, negative,
        // missing and above 1000000 are all refused, while 1 to 64 and 0.01 to 1000000 pass.
        Object[][] refused={{0,"1"},{65,"1"},{1,"0.001"},{1,"0"},{1,"-1"},{1,null},{1,"1000000.01"}};
        for(Object[] r:refused) assertThrows(IllegalArgumentException.class,() -> put(seller,"tools","north",(int)r[0],(String)r[1]));
        assertTrue(store.browse("all","all",null,0).isEmpty());
        put(seller,"tools","north",1,"0.01"); put(seller,"tools","north",64,"1000000"); assertEquals(2,store.browse("all","all",null,0).size());
    }
    @Test void browseShowsNewestFirst() throws Exception {
        long first=put(seller,"tools","north",1,"1.00"), second=put(buyer,"tools","north",1,"1.00");
        assertEquals(List.of(second,first),store.browse("all","all",null,0).stream().map(ExchangeStore.Listing::id).toList());
    }
    @Test void browseFiltersAndPages() throws Exception {
        // Twenty-nine seller listings plus the buyer's one make thirty, one more than a page
        // holds.
        for(int i=0;i<29;i++) put(seller,"tools","north",1,"1.00");
        long other=put(buyer,"food","south",1,"1.00");
        // Category, origin and seller filters each isolate the single buyer listing; "all" applies
        // no filter.
        for(List<ExchangeStore.Listing> one:List.of(store.browse("food","all",null,0),store.browse("all","south",null,0),store.browse("all","all",buyer,0))) assertEquals(List.of(other),one.stream().map(ExchangeStore.Listing::id).toList());
        assertTrue(store.browse("tools","south",null,0).isEmpty()); assertEquals(29,store.browse("tools","north",seller,0).size());
        List<ExchangeStore.Listing> first=store.browse("all","all",null,0), second=store.browse("all","all",null,1);
        // Page 1 starts with page 0's last row, so pages overlap by one, and page -1 gives the
        // same rows as page 0.
        assertEquals(29,first.size()); assertEquals(2,second.size()); assertEquals(first.get(28),second.get(0)); assertEquals(first,store.browse("all","all",null,-1));
    }
    @Test void findGivesTheListingUntilItIsGone() throws Exception {
        long id=put(seller,"tools","north",4,"2.00"); assertEquals(4,store.find(id).quantity());
        store.cancel(seller,id); assertThrows(IllegalArgumentException.class,() -> store.find(id));
    }
    @Test void buyMovesMoneyAndTakesOneUnit() throws Exception {
        sql("INSERT INTO dune_economy_balances(uuid,balance) VALUES(?,?),(?,?)",seller,BigDecimal.ZERO,buyer,new BigDecimal("50"));
        long id=put(seller,"tools","north",3,"10.00"); assertEquals(id,store.buy(buyer,id).id());
        // 50 minus 10.00 leaves 40.00; BigDecimal equals also compares scale, so balances must
        // come back with two decimals.
        assertEquals(new BigDecimal("40.00"),balance(buyer)); assertEquals(new BigDecimal("10.00"),balance(seller)); assertEquals(2,store.find(id).quantity());
        // Three buys use up quantity 3 and remove the listing, and the seller reaches 3 × 10.00 =
        // 30.00.
        store.buy(buyer,id); store.buy(buyer,id); assertThrows(IllegalArgumentException.class,() -> store.find(id)); assertEquals(new BigDecimal("30.00"),balance(seller));
    }
    @Test void buyErrorsChangeNothing() throws Exception {
        sql("INSERT INTO dune_economy_balances(uuid,balance) VALUES(?,?),(?,?)",seller,new BigDecimal("100"),buyer,new BigDecimal("15"));
        long id=put(seller,"tools","north",3,"20.00"), orphan=put(UUID.randomUUID(),"tools","north",3,"1.00");
        // Buying one's own listing, having 15 for a 20.00 price, buying from a seller with no
        // balance row, and an unknown id each fail with nothing changed.
        for(Executable bad:List.<Executable>of(() -> store.buy(seller,id),() -> store.buy(buyer,id),() -> store.buy(buyer,orphan),() -> store.buy(buyer,-1))) {
            assertThrows(IllegalArgumentException.class,bad);
            assertEquals(new BigDecimal("15.00"),balance(buyer)); assertEquals(new BigDecimal("100.00"),balance(seller)); assertEquals(3,store.find(id).quantity()); assertEquals(3,store.find(orphan).quantity());
        }
    }
    @Test void cancelDeletesOnlyTheOwnersListing() throws Exception {
        long id=put(seller,"tools","north",2,"3.00");
        assertThrows(IllegalArgumentException.class,() -> store.cancel(buyer,id)); assertEquals(2,store.find(id).quantity());
        // Cancel returns the removed listing; a second cancel finds nothing and throws.
        assertEquals(id,store.cancel(seller,id).id()); assertTrue(store.browse("all","all",null,0).isEmpty()); assertThrows(IllegalArgumentException.class,() -> store.cancel(seller,id));
    }
}
