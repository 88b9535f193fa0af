<style>
table { border-collapse: collapse; }
tr, td, th { page-break-inside: avoid; }
thead { display: table-header-group; }
tfoot { display: table-footer-group; }
</style>
