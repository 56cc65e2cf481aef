-- Stand-in for the economy's wallet table: that program owns dune_economy_balances; this project
-- only reads and updates it. Load it with: psql -h localhost -U postgres test -f stubs/economy.sql
CREATE TABLE IF NOT EXISTS dune_economy_balances (uuid UUID PRIMARY KEY, balance NUMERIC(20,2) NOT NULL);
INSERT INTO dune_economy_balances(uuid,balance) VALUES('00000000-0000-0000-0000-000000000001',100.00),('00000000-0000-0000-0000-000000000002',100.00) ON CONFLICT DO NOTHING;
