-- Idempotency keys kept by IdempotencyUtil until timeoutdate.
create table if not exists t_openapi_idempotency (
	idkey varchar(128) not null primary key,
	timeoutdate timestamp not null
);
