/* Shows the printers as a list and the jobs as a table with a cancel button for running jobs. */
var remotePrintingRenderer = {
    printers: function( list, printers ) {
        list.textContent = '';
        printers.forEach( function( p ) {
            var item = document.createElement( 'li' );
            item.textContent = p.name + ( p.acceptingJobs ? '' : ' (not accepting jobs)' );
            list.appendChild( item );
        } );
    },
    jobs: function( table, jobs, onCancel ) {
        table.textContent = '';
        jobs.forEach( function( job ) {
            var row = table.insertRow();
            row.insertCell().textContent = job.report;
            row.insertCell().textContent = job.printer;
            row.insertCell().textContent = job.username || '';
            row.insertCell().textContent = job.error ? job.error : job.canceled ? 'canceled' : job.finished ? 'finished'
                : job.progress + ' / ' + job.totalProgress;
            var cell = row.insertCell();
            if( !job.finished ) {
                var button = document.createElement( 'button' );
                button.textContent = remotePrintingMessages['remoteprinting.cancel'] || 'Cancel';
                button.onclick = function() { onCancel( job ); };
                cell.appendChild( button );
            }
        } );
    }
};
